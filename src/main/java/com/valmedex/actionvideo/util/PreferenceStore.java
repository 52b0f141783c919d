package com.valmedex.actionvideo.util;

import android.content.Context;

import com.torletro.util.SharedPrefs;

/**
 * Static access to the app's default preferences file (the package name plus "_preferences"), the
 * same file the other SharedPrefs wrappers use.
 */
public final class PreferenceStore {

    private static SharedPrefs prefs(Context context) {
        return new SharedPrefs(context, context.getPackageName() + "_preferences");
    }

    /**
     * Stores a Boolean or a Long under key; other types are not stored.
     */
    public static void put(String key, Object value, Context context) {
        if (value instanceof Boolean) {
            prefs(context).putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            prefs(context).putLong(key, ((Long) value).longValue());
        }
    }

    public static void setBoolean(String key, boolean value, Context context) {
        prefs(context).putBoolean(key, value);
    }

    /**
     * False when the key is absent.
     */
    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * 0 when the key is absent.
     */
    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key);
    }
}
