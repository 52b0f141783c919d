/*
 * Loads native libraries in argument order through System.loadLibrary, retrying each failed load
 * after a 100 ms pause.
 */
package com.torletro.util;

import android.os.SystemClock;

public class NativeLibLoader {
    private static final String TAG = NativeLibLoader.class.getSimpleName();

    /**
     * Loads the given native libraries, retrying each on failure.
     *
     * @param libs The array of native libraries.
     */
    public static void loadLibraries(String... libs) {
        for (int i = 0; i < libs.length; i++) {
            loadLibraryWithRetry(libs[i]);
        }
    }

    public static void loadLibraryWithRetry(String lib) {
        final int RETRY_MAX = 2;
        for (int retry = 0; retry <= RETRY_MAX; retry++) {
            try {
                System.loadLibrary(lib);
                break;
            }
            catch (final UnsatisfiedLinkError e) {
                // Sleep only between attempts: retries 0 and 1 pause, and a third failure at retry
                // 2 ends the loop silently, with no error raised.
                if (retry < RETRY_MAX) {
                    SystemClock.sleep(100);
                }
            }
        }
    }
}
