/*
 * Base for API tasks: execute does the work and onError reports failures.
 */
package com.valmedex.actionvideo.network.api;

public abstract class AsyncApiTask {
    public abstract void execute();

    public abstract void onError(ApiError error);
}
