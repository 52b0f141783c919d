/*
 * Stores produce settings in a preference store named from the application's package name plus
 * _preferences. The key constants name the entries kept there, and the enums' loaders read them
 * through literal strings equal to KEY_FRAME_RATE and KEY_BITRATE.
 */
package com.valmedex.actionvideo.page.produce;

import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;

public final class ProducePreferences extends SharedPrefs
{
    private final String KEY_PROFILE = "KEY_PRODUCE_PROFILE";
    private final String KEY_STORAGE = "KEY_PRODUCE_STORAGE";
    private final String KEY_FRAME_RATE = "KEY_PRODUCE_FRAME_RATE";
    private final String KEY_BITRATE = "KEY_PRODUCE_BITRATE";
    private final String KEY_PRODUCED_SUCCESS_COUNT = "KEY_PRODUCED_SUCCESS_COUNT";
    private final String KEY_LAST_PRODUCE_FAIL_DATE = "KEY_LAST_PRODUCE_FAIL_DATE";
    private final String KEY_LAST_RATE_APP_DATE = "KEY_LAST_RATE_APP_DATE";

    /**
     * Takes its context from App, so callers such as the static enum loaders need no Context of
     * their own.
     */
    public ProducePreferences()
    {
        super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
    }
}
