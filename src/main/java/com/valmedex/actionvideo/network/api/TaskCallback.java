/*
 * Callback that a task reports through: a result, an error or a cancellation.
 */
package com.valmedex.actionvideo.network.api;

public interface TaskCallback<T_Result, T_Error, T_Cancel> {
    void onResult(T_Result result);

    void onError(T_Error error);

    void onCancel(T_Cancel cancel);
}
