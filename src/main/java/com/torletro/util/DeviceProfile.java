package com.torletro.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Known encoder and decoder traits of particular devices, keyed by Build.MODEL, which take the place of
 * test transcodes on those devices. A null field means "not known; detect it". The device list of
 * the original build is not in the repo, so no device has an entry yet and current() returns
 * null: every device runs the test transcodes.
 */
public final class DeviceProfile {
    public static final class Entry {
        public Boolean encode720;
        public Boolean encode1080;
        public Boolean encode2160;
        public Boolean encode1080p60;
        /** Whether the editor offers picture-in-picture video. */
        public boolean pipVideo;
        /** Whether producing decodes video through the frame-buffer path (codec.Producer). */
        public boolean useCacheFrame;
        /** Whether this device's decoders pad the height to 32 or 16 lines, to be cropped off. */
        public boolean cropHeightTo32;
        public boolean cropHeightTo16;
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private DeviceProfile() {
    }

    /** This device's entry, or null when it has none. */
    public static Entry current() {
        return ENTRIES.get(Build.MODEL);
    }
}
