/*
 * Checks the settings page. It is opened from the home page's settings button, and its notice and
 * feedback entries each start their own activity. Its notification switch writes a preference that
 * persists when the page is built again.
 */
package com.valmedex.actionvideo.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;

import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.page.feedback.EditFeedbackActivity;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;
import com.valmedex.actionvideo.prefs.NotificationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import slow.actionvideo.slowmotion.R;

/** Settings: opened from the home page, its entries open the notices and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void theEntriesOpenTheNoticesAndTheFeedbackForm() throws Exception {
        // The full launch path: the home page is built and its settings button is tapped, rather
        // than starting the settings page directly.
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.launcherSettingButton).performClick();
        // The next activity is taken from the home page through StartExample.nextPage, with 5000
        // as its limit.
        SettingActivity settings = (SettingActivity) StartExample.nextPage(home, 5000);

        settings.findViewById(R.id.settingNotice).performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so the assertion at
        // 232 sees only the feedback intent.
        assertEquals(NoticeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.settingSendFeedback).performClick();
        assertEquals(EditFeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationSwitchIsWhatThePushServiceReads() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton on = settings.findViewById(R.id.settingNotification);
        // The switch starts on when nothing has been stored yet.
        assertTrue(on.isChecked());
        on.performClick();
        // FcmFirebaseMessagingService posts only while this reads true.
        assertFalse(new NotificationPreference().getBoolean("KEY_NOTIFICATION_ON", true));

        // A newly built page shows the stored value, not the default.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.settingNotification)).isChecked());
    }
}
