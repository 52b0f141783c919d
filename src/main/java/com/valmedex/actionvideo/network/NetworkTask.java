/*
 * Wraps one API task in an AsyncTask: execute runs in doInBackground on the caller's executor, and
 * the outcome reaches a TaskCallback on the main thread, with any exception caught and passed
 * along instead of thrown.
 */
package com.valmedex.actionvideo.network;

import android.os.AsyncTask;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.api.AsyncApiTask;

public class NetworkTask extends AsyncTask{
    private static final String TAG = NetworkTask.class.getSimpleName();

    private final AsyncApiTask task;
    private final TaskCallback callback;

    public NetworkTask(final AsyncApiTask task, final TaskCallback callback) {
        this.task     = task;
        this.callback = callback;
    }


    /**
     * Fixes the callback types: no result value, errors as Exception, no cancel value.
     */
    public interface TaskCallback extends com.valmedex.actionvideo.network.api.TaskCallback<Void, Exception, Void> {}


    /**
     * Returns null on success or the caught exception, which onPostExecute then receives.
     */
    private Exception runTask() {
        Exception exception = null;
        try {
            Log2.log(NetworkTask.TAG, "run mTask: " + this.task);
            this.task.execute();
            Log2.log(NetworkTask.TAG, "run done: " + this.task);
        } catch (final Exception e) {
            exception = e;
            Log2.error(NetworkTask.TAG, "Exception: " + exception);
        }
        return exception;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runTask();
    }

    /**
     * Runs instead of onPostExecute once cancelled.
     */
    @Override
    protected void onCancelled() {
        callback.onCancel(null);
    }

    @Override
    protected void onPostExecute(Object object) {
        Exception exception = (Exception) object;
        if (exception == null) {
            Log2.log(NetworkTask.TAG, "mCallback.complete");
            this.callback.onResult(null);
        } else {
            Log2.error(NetworkTask.TAG, "mCallback.error");
            this.callback.onError(exception);
        }
    }
}
