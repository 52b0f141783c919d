/*
 * Sends the messaging service a data message and checks, through Robolectric's NotificationManager
 * shadow, the one notification it posts: its title, its text, and a tap intent that opens the
 * splash page flagged as coming from a notification. With the notification preference off, a
 * second push must leave the count unchanged.
 */
package com.valmedex.actionvideo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valmedex.actionvideo.page.splash.SplashActivity;
import com.valmedex.actionvideo.prefs.NotificationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens the splash, and so the notices. */
@RunWith(RobolectricTestRunner.class)
public class FcmFirebaseMessagingServiceTest {
    /**
     * Builds a fresh service for each call, hands it the data message as Intent extras under the
     * keys Title, Msg and TickerText, and runs one start command.
     */
    private static void push() {
        Intent message = new Intent().putExtra("Title", "New notice").putExtra("Msg", "Version 2 is out")
                .putExtra("TickerText", "New notice");
        Robolectric.buildService(FcmFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aDataMessageBecomesANotificationUnlessTurnedOff() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        push();
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New notice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 2 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent. The shadow gives back the Intent it wraps, which
        // must name the splash page and carry the from-notification flag set to true.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("INTENT_FROM_NOTIFICATION", false));

        // Turning the preference off before the second push means the manager must still hold only
        // the first notification.
        new NotificationPreference().setNotificationOn(false);
        push();
        assertEquals(1, shadowOf(manager).size());
    }
}
