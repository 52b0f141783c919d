/*
 * Carries why an API call failed, as a server result code, a caught exception or both, and turns
 * them into one message for logs.
 */
package com.valmedex.actionvideo.network.api;

import com.valmedex.actionvideo.network.NetworkManager;

public final class ApiError {
    private final NetworkManager.ResultCode status;
    public final Exception exception;

    public ApiError(NetworkManager.ResultCode status, Exception e) {
        this.status = status;
        this.exception = e;
    }

    @Override
    public final String toString() {
        String message = null;
        // A non-OK code wins over the exception. With an OK or null status, the exception's text
        // is used.
        if (status != null && status != NetworkManager.ResultCode.OK) {
            message = "mStatus is not OK: " + this.status.toString();
        } else if (exception != null) {
            message = this.exception.toString();
        } else {
            message = "Both mStatus and mException are null";
        }
        return message;
    }
}
