/*
 * Tests the actions behind the rate-us prompt's two answers on a bare Activity, reading the
 * last-rating time from ProducePreferences. The positive action opens the app's store page and
 * records the time; if no app can open the page it only shows a toast and leaves the time at 0.
 * The negative action records the time without opening anything.
 */
package com.valmedex.actionvideo.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import slow.actionvideo.slowmotion.R;

/** The rate-us prompt's answers: both record the date, the positive one after opening the store. */
@RunWith(RobolectricTestRunner.class)
public class RateAppHelperTest {
    /**
     * The preference key that holds the last-rating time; 0 means none has been recorded.
     */
    private static final String KEY = "KEY_LAST_RATE_APP_DATE";

    @Test
    public void positiveOpensTheStorePageAndRecordsTheDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RateAppHelper.RateUsPositiveAction(activity).run();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=slow.actionvideo.slowmotion", store.getDataString());
        assertTrue(new ProducePreferences().getLong(KEY) > 0);
    }

    @Test
    public void withoutAStoreAppOnlyToastsAndKeepsTheDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, which is how the test makes no store app available.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new RateAppHelper.RateUsPositiveAction(activity).run();
        // The toast is only readable after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_google_play), ShadowToast.getTextOfLatestToast());
        // Reads 0 because this test's preferences start empty and a failed launch stores no time.
        assertEquals(0L, new ProducePreferences().getLong(KEY));
    }

    @Test
    public void negativeRecordsTheDate() {
        // The negative answer needs no Activity, because it only records the time.
        new RateAppHelper.RateUsNegativeAction().run();
        assertTrue(new ProducePreferences().getLong(KEY) > 0);
    }
}
