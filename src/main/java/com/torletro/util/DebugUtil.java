package com.torletro.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Text, key and time helpers shared by the engine and the app. */
public final class DebugUtil {
    private DebugUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when both show the same characters, whatever their CharSequence types. */
    public static boolean isSameText(CharSequence a, CharSequence b) {
        return isEqual(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    /** A file-name-safe key of the parts: the hex MD5 of the parts joined by '|'. */
    public static String hash(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(TextUtils.join("|", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Milliseconds as m:ss.s, with hours in front from one hour on: a position on a timeline. */
    public static String formatTime(long millis) {
        long tenths = Math.max(0L, millis) / 100L;
        return formatClock(tenths / 10L) + "." + (tenths % 10L);
    }

    /** Milliseconds as m:ss, with hours in front from one hour on: a length. */
    public static String formatDuration(long millis) {
        return formatClock(Math.max(0L, millis) / 1000L);
    }

    private static String formatClock(long seconds) {
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }

    /** The Java heap's use, for out-of-memory reports. */
    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return String.format(Locale.US, "Memory used:%dK total:%dK max:%dK",
                used / 1024L, runtime.totalMemory() / 1024L, runtime.maxMemory() / 1024L);
    }

    /**
     * The billing key stays encoded in this build: nothing here decodes it, and the text comes
     * back as it was given.
     */
    public static String decode(String encoded, byte[] key) {
        return encoded;
    }
}
