package com.valmedex.actionvideo.network;

import com.valmedex.actionvideo.network.api.ApiError;

/**
 * A request that failed, with the error that ended it.
 */
public final class NetworkErrorResponse {
    public final ApiError error;

    public NetworkErrorResponse(ApiError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return String.valueOf(error);
    }
}
