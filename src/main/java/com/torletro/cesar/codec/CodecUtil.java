package com.torletro.cesar.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CodecUtil {

    /**
     * Matched by exact codec name. Listed encoders are held back and used only as a fallback.
     */
    private static final Set<String> encoderBlacklist = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("OMX.google.h264.encoder")));

    /**
     * Selects the encoders that match the specified MIME type. Encoders on the encoder blacklist are only returned when no other encoder is found, so that the
     * returned list contains at least one encoder whenever one is available.
     *
     * @param mimeType The MIME type.
     *
     * @return A list of the selected encoders.
     */
    static List<MediaCodecInfo> findEncoders(final String mimeType) {
        final List<MediaCodecInfo> encoders = new ArrayList<MediaCodecInfo>();
        final List<MediaCodecInfo> blacklistEncoders = new ArrayList<MediaCodecInfo>();
        final int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            final MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (mediaCodecInfo.isEncoder()) {
                // Codecs whose names do not start with "OMX." are skipped entirely, even as a
                // fallback.
                if (!mediaCodecInfo.getName().startsWith("OMX.")) { // Only OpenMAX codecs are supported.
                    Log.v("CodecUtil", "Skipping encoder: " + mediaCodecInfo.getName());
                    continue;
                }
                for (final String type : mediaCodecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        if (encoderBlacklist.contains(mediaCodecInfo.getName())) {
                            Log.v("CodecUtil", "Got BlackList encoder: " + mediaCodecInfo.getName());
                            blacklistEncoders.add(mediaCodecInfo);
                            continue;
                        }
                        encoders.add(mediaCodecInfo);
                        Log.v("CodecUtil", "Got encoder: " + mediaCodecInfo.getName());
                        // Stops at the first matching type, so a codec is added once even if it
                        // lists the MIME type twice in different case.
                        break;
                    }
                }
            }
        }
        // Blacklisted encoders are returned only when nothing else matched. The result is empty
        // when no encoder matched at all.
        if (encoders.size() == 0 && blacklistEncoders.size() != 0) {
            Log.v("CodecUtil", "Found no encoder. Using BlackList encoders. ");
            return blacklistEncoders;
        } else {
            return encoders;
        }
    }

    /**
     * Returns all decoders.
     *
     * @return A list of all the decoders' names.
     */
    public static List<String> getDecoderNames() {
        // From Lollipop the instance API lists regular codecs. Earlier levels use the static index
        // API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ArrayList<String> result = new ArrayList<>();
            for (final MediaCodecInfo mediaCodecInfo : (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos()) {
                if (!mediaCodecInfo.isEncoder()) {
                    result.add(mediaCodecInfo.getName());
                }
            }
            return result;
        } else {
            return getDecoderNamesLegacy();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static List<String> getDecoderNamesLegacy() {
        final ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                result.add(codecInfo.getName());
            }
        }
        return result;
    }

} // End of class CodecUtil
