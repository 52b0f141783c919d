package com.torletro.util;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.util.PreferenceKey;

/** Feature switches kept in the app's default preferences file, falling back to each key's default. */
public final class FeatureConfig {

    private FeatureConfig() {
    }

    public static boolean isEnabled(PreferenceKey key) {
        SharedPrefs prefs = new SharedPrefs(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
        return prefs.getBoolean(key.name(), key.defaultValue);
    }
}
