package com.valmedex.actionvideo.page.produce;

 /**
    * Records the current time as the last rate-app date.
  */
final class RateAppHelper$1 implements Runnable {
   /**
    * Stores wall-clock milliseconds, so the value follows device clock changes.
    */
   @Override
   public final void run() {
      (new ProducePreferences()).putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
   }
}
