/*
 * Static hooks for logging exceptions, messages, contexts and named values, so callers can keep
 * logging calls in place while the bodies do nothing; no method reads tag.
 */
package com.valmedex.actionvideo.util;

import android.content.Context;

@SuppressWarnings("unused")
public class DebugLog {

    // The log methods are no-ops.
    private static final String tag = DebugLog.class.getSimpleName();


    public static void logException(Throwable t) {
    }

    public static void logMessage(String msg) {
    }

    public static void logContext(Context ctx) {
    }

    public static void logValue(String id, Object value) {
    }
}
