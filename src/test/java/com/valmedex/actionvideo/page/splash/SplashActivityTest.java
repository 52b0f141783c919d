/*
 * Checks that the splash page moves on once its startup tasks end. It opens the home page by
 * default, or the notices page when the start intent marks it as coming from a notification.
 */
package com.valmedex.actionvideo.page.splash;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash runs its tasks, then opens the home page, or the notices from a notification. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void opensTheHomePageOnceItsTasksEnd() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This allows a longer limit (10000) than the other pages' 5000, since the splash runs its
        // tasks before opening the next page.
        Activity next = StartExample.nextPage(splash, 10000);
        assertTrue(next instanceof LauncherActivity);
        // The splash finishes itself, so back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aNotificationOpensTheNotices() throws Exception {
        // Only this extra set to true sends the splash to the notices page instead of the home
        // page.
        Intent intent = new Intent().putExtra("INTENT_FROM_NOTIFICATION", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(StartExample.nextPage(splash, 10000) instanceof NoticeActivity);
    }
}
