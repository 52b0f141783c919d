package com.valmedex.actionvideo.util;

import android.os.Build;
import android.os.SystemClock;

/** Guards buttons against double taps. */
public final class ClickThrottle {
    private static final long INTERVAL_MS = 500L;
    private static long lastClick = -INTERVAL_MS;

    private ClickThrottle() {
    }

    /** True when another click came less than half a second ago; otherwise takes this click. */
    public static synchronized boolean isThrottled() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) {
            return true;
        }
        lastClick = now;
        return false;
    }

    /** True on the SDK's emulator images. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
    }
}
