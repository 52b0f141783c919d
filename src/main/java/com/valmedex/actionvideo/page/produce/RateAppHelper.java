package com.valmedex.actionvideo.page.produce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valmedex.actionvideo.App;

import slow.actionvideo.slowmotion.R;

/**
 * Has no members; the actions are its RateUsNegativeAction and RateUsPositiveAction runnables.
 */
public final class RateAppHelper {
     /**
        * Records the current time as the last rate-app date.
      */
    static final class RateUsNegativeAction implements Runnable {
       /**
        * Stores wall-clock milliseconds, so the value follows device clock changes.
        */
       @Override
       public final void run() {
          (new ProducePreferences()).putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
       }
    }

     /**
        * Opens the app's store page and records the current time as the last rate-app date.
      */
    static final class RateUsPositiveAction implements Runnable {
       final Activity activity;

       RateUsPositiveAction(Activity activity) {
          this.activity = activity;
       }

       @Override
       public final void run() {
          try {
             Intent intent = new Intent(Intent.ACTION_VIEW);
             // The market scheme needs a store app; without one, startActivity throws
             // ActivityNotFoundException and a toast is shown.
             intent.setData(Uri.parse("market://details?id=" + App.getAppContext().getPackageName()));
             // Opens the store page in its own task.
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             // The date is saved only after the store page opened, so a failed attempt leaves the last
             // rate-app date unchanged.
             activity.startActivity(intent);
             (new ProducePreferences()).putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
          } catch (ActivityNotFoundException e) {
             App.showToast(R.string.no_google_play);
             return;
          }

       }
    }
}
