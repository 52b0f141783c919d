/*
 * Gives access to the action-effect tips settings, stored in the app's default preferences file
 * named after the package.
 */
package com.valmedex.actionvideo.prefs;

import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;

public final class ActionEffectTipsPreference extends SharedPrefs {
    private final String keyShowApplyTips = "KEY_ACTION_EFFECT_SHOW_APPLY_TIPS";

    public ActionEffectTipsPreference() {
        super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
    }
}
