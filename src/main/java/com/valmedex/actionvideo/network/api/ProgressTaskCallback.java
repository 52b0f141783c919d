/*
 * Callback for tasks that report start, progress, a result, an error or a cancellation.
 */
package com.valmedex.actionvideo.network.api;

public interface ProgressTaskCallback<T_Result, T_Error, T_Cancel, T_Progress> {
    void onStart();

    void onResult(T_Result result);

    void onError(T_Error error);

    void onCancel();

    void onProgress(T_Progress progress);
}
