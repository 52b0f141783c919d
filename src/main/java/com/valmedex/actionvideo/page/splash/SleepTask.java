/*
 * Blocks its background thread for one second, so the next page opens no sooner than that.
 */
package com.valmedex.actionvideo.page.splash;

import android.os.SystemClock;

final class SleepTask extends SplashTask {
    private final long duration;

    @Override
    protected final Object doInBackground(Object... params) {
        SystemClock.sleep(duration);
        return null;
    }

    SleepTask() {
        duration = 1000;
    }
}
