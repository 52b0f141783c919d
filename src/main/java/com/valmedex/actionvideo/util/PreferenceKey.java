package com.valmedex.actionvideo.util;

/** Feature switches read through FeatureConfig; each is stored under its name with a default. */
public enum PreferenceKey {
    PRODUCE_SHOW_RATE_US(true);

    public final boolean defaultValue;

    PreferenceKey(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
