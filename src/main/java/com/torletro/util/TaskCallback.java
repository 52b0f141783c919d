package com.torletro.util;

/**
 * Callback of a task that reports items as it goes: onProgress for each item, then onComplete or
 * onError once at the end.
 */
public interface TaskCallback<Result, Error, Progress> {
    void onComplete(Result result);

    void onError(Error error);

    void onProgress(Progress progress);
}
