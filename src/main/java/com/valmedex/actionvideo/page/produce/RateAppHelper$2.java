package com.valmedex.actionvideo.page.produce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valmedex.actionvideo.App;

import slow.actionvideo.slowmotion.R;

 /**
    * Opens the app's store page and records the current time as the last rate-app date.
  */
final class RateAppHelper$2 implements Runnable {
   final Activity activity;

   RateAppHelper$2(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      try {
         Intent intent = new Intent("android.intent.action.VIEW");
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
