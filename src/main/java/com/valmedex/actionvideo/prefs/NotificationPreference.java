/*
 * Reads and writes the notification on/off switch in the package-named preferences file. The
 * messaging service checks the same key before posting.
 */
package com.valmedex.actionvideo.prefs;

import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;

public final class NotificationPreference extends SharedPrefs {
    private final String keyNotificationOn = "KEY_NOTIFICATION_ON";

    public NotificationPreference() {
        super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
    }

    /** Notifications are on until the user turns them off. */
    public boolean isNotificationOn() {
        return getBoolean(keyNotificationOn, true);
    }

    public void setNotificationOn(boolean on) {
        // Takes effect for the next incoming message, since the service reads the key on every
        // message.
        putBoolean(keyNotificationOn, on);
    }
}
