package com.torletro.util;

/**
 * Callback of a task with one result: onComplete or onError, once.
 */
public interface ResultCallback<Result, Error> {
    void onComplete(Result result);

    void onError(Error error);
}
