/*
 * Wraps one private SharedPreferences file, chosen by name at construction, with typed getters and
 * setters; each write opens a fresh editor and commits through apply, so a read right after a put
 * sees the new value in memory while the disk write finishes later.
 */
package com.torletro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A wrapper for SharedPreferences
 */
public class SharedPrefs {
    private final SharedPreferences prefs;

    public SharedPrefs(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public final boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Returns a new editor on each call, so every put or remove below commits only its own single
     * change.
     */
    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public final String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public final void putString(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * @see android.content.SharedPreferences#getInt(String, int)
     */
    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * @see android.content.SharedPreferences#edit()
     */
    public final void putInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    /**
     * @see android.content.SharedPreferences#getLong(String, long)
     */
    public final long getLong(String key) {
        // Unlike the other getters, the default is fixed at 0, so a missing key and a stored 0
        // look the same; hasKey tells them apart.
        return prefs.getLong(key, 0L);
    }

    /**
     * @see android.content.SharedPreferences#edit()
     */
    public final void putLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    /**
     * @see android.content.SharedPreferences#edit()
     */
    public final void remove(String key) {
        getEditor().remove(key).apply();
    }
}
