/*
 * Sleeps 300 ms on a background thread, then reports completion to its listener through
 * SplashTask's notifyFinished.
 */
package com.valmedex.actionvideo.page.splash;

import android.content.Context;
import android.os.SystemClock;

class SplashDelayTask extends SplashTask {
    private static final String TAG = SplashDelayTask.class.getSimpleName();

    private final Context context;

    /**
     * The background task
     */
    @Override
    protected Object doInBackground(Object... params) {
        SystemClock.sleep(300);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground returns null, so the Void cast always succeeds.
        notifyFinished((Void) result);
    }

    SplashDelayTask(Context context) {
        this.context = context;
    }

    @Override
    protected final void notifyFinished(Void result) {
        super.notifyFinished(result);
    }
}
