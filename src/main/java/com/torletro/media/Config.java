/*
 * Static feature switches for media codecs and engines, marked for native access and kept from
 * being stripped. AVC is the only format enabled here.
 */
package com.torletro.media;

import keep.annotation.AccessedByNative;
import keep.annotation.KeepClass;

@AccessedByNative
@KeepClass
public final class Config {
    public static boolean HAVE_AC3 = false;
    public static boolean HAVE_AC3_INAPP_PURCHASE = false;
    public static boolean HAVE_AVC = true;
    public static boolean HAVE_DTS = false;
    public static boolean HAVE_DTS_INAPP_PURCHASE = false;
    public static boolean HAVE_EAC3 = false;
    public static boolean HAVE_EAC3_INAPP_PURCHASE = false;
    public static boolean HAVE_MPEG2_VIDEO = false;
    public static boolean HAVE_MPEG4_VIDEO = false;
    public static boolean HAVE_MPEG_AUDIO_LAYER_2 = false;
    /**
     * These static final literals are inlined into Java callers at compile time, so changing them
     * requires recompiling those callers.
     */
    public static final boolean SUPPORT_CLDVD_ENGINE = false;
    public static final boolean SUPPORT_CLSTREAMING_ENGINE = false;

    private Config() {
    }
}
