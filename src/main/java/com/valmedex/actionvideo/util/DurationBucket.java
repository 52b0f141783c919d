package com.valmedex.actionvideo.util;

/** Groups a duration into a coarse label for analytics, e.g. 45,000 ms gives "30-60s". */
public final class DurationBucket {
    private static final long[] LIMITS_MS = {10000L, 30000L, 60000L, 180000L, 300000L, 600000L};
    private static final String[] LABELS = {"0-10s", "10-30s", "30-60s", "1-3min", "3-5min", "5-10min"};

    private DurationBucket() {
    }

    public static String getDurationBucket(long millis) {
        for (int i = 0; i < LIMITS_MS.length; i++) {
            if (millis < LIMITS_MS[i]) {
                return LABELS[i];
            }
        }
        return "10min+";
    }
}
