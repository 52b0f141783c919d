/*
 * Names the parameter keys attached to analytics events; DialogAnalytics.sendEvent turns each
 * constant into its string key through getKeyName when it copies a parameter map.
 */
package com.valmedex.actionvideo.util;

public enum AnalyticsParam implements DialogAnalytics.ParamKey {
    TRIM_DURATION("trim_duration"),
    SPEED("speed"),
    REPEAT("repeat"),
    REVERSE("reverse"),
    ADJUST("adjust"),
    INTRO("intro"),
    DEFAULT("default"),
    OUTRO("outro"),
    CREDITS("credits"),
    AUDIO_ON_OFF("audio_on_off"),
    FADE("fade"),
    ORIENTATION("orientation"),
    RESOLUTION("resolution"),
    SAVE_LOCATION("save_location"),
    BITRATE("bitrate"),
    FRAME_RATE("frame_rate"),
    DURATION("duration"),
    FROM("from"),
    ACTION("action"),
    PANEL_NAME("panel_name");

    public final String value;

    AnalyticsParam(String value) {
        this.value = value;
    }

    /**
     * Returns the stored value, the lowercase key text such as "trim_duration", used as the map
     * key sent with an event.
     */
    @Override
    public String getKeyName() {
        return this.value;
    }

}
