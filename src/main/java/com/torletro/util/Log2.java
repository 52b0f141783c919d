package com.torletro.util;

import android.os.Handler;
import android.util.Log;

/**
 * The engine's logger over android.util.Log. Errors and warnings always go out; debug, info and
 * plain log lines only while logging is enabled. With a handler set and enabled, each line is also
 * sent to it as a Message whose obj is the text.
 */
public final class Log2 {
    private static volatile boolean enabled;
    private static volatile boolean handlerEnabled;
    private static volatile Handler handler;
    private static volatile String tag;

    private Log2() {
    }

    /** Back to the defaults: logging off, no handler, no tag override. */
    public static void init() {
        enabled = false;
        handlerEnabled = false;
        handler = null;
        tag = null;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setHandler(Handler target) {
        handler = target;
        handlerEnabled = target != null;
    }

    public static void enableHandler(boolean on) {
        handlerEnabled = on;
    }

    /** A tag that replaces the callers' own tags while set. */
    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            write(Log.VERBOSE, tag, msg, null);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            write(Log.DEBUG, tag, msg, null);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            write(Log.INFO, tag, msg, null);
        }
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable error) {
        write(Log.ERROR, tag, msg, error);
    }

    private static void write(int priority, String callerTag, String msg, Throwable error) {
        String name = tag != null ? tag : callerTag;
        String text = error == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(error);
        Log.println(priority, name, text);
        Handler target = handler;
        if (handlerEnabled && target != null) {
            target.obtainMessage(priority, name + ": " + text).sendToTarget();
        }
    }
}
