package com.valmedex.actionvideo.page.splash;

import android.os.AsyncTask;

abstract class SplashTask extends AsyncTask<Object, Object, Object> {
    /** Notification that a {@link SplashTask} is done. */
    interface TaskListener {
        /** Called when a task finishes. */
        void onTaskDone(SplashTask task);
    }

    /**
     * Stays null until set; a task that finishes without one notifies nobody.
     */
    TaskListener listener = null;

    @Override
    protected void onPostExecute(Object result) {
        // Every task shown returns null from doInBackground, so the cast to Void cannot fail.
        notifyFinished((Void) result);
    }

    /** Tells the listener that this task is done. */
    protected void notifyFinished(Void result) {
        // Called once per task, after its background work has finished.
        if (listener != null) {
            listener.onTaskDone(this);
        }
    }
}
