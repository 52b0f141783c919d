/*
 * Names the analytics events the app can report; each constant carries the lowercase snake-case
 * string that DialogAnalytics.sendEvent reads through getEventName.
 */
package com.valmedex.actionvideo.util;

public enum AnalyticsEvent implements DialogAnalytics.EventName {
    APPLY_TRIM_PANEL("apply_trim_panel"),
    APPLY_ACTION_PANEL("apply_action_panel"),
    APPLY_COLOR_PANEL("apply_color_panel"),
    APPLY_TITLE_PANEL("apply_title_panel"),
    APPLY_AUDIO_PANEL("apply_audio_panel"),
    IMPORT_VIDEO_ORIENTATION("import_video_orientation"),
    PRODUCE_PROFILE("produce_profile"),
    IAP_DIALOG_TRIGGER_FROM("iap_dialog_trigger_from"),
    IAP_DIALOG_ACTION("iap_dialog_action"),
    REWARDED_AD_DIALOG_ACTION("rewarded_ad_dialog_action"),
    PANEL_CLICK("panel_click");

    public final String value;
    AnalyticsEvent(String value) {
        this.value = value;
    }

    /**
     * Returns the same text held in value, so callers may use either the field or this method.
     */
    @Override
    public String getEventName() {
        return this.value;
    }

}
