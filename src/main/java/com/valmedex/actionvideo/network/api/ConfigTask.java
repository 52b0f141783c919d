package com.valmedex.actionvideo.network.api;

import android.content.Context;

import com.valmedex.actionvideo.network.NetworkManager;

/**
 * A task whose callback receives a DomainConfigResponse. Errors are forwarded to the callback
 * unchanged.
 */
public class ConfigTask extends AsyncApiTask {
    private static final String TAG = ConfigTask.class.getSimpleName();
    private final Context context;
    private final NetworkManager api;
    private final ConfigCallback callback;
    private boolean initialized;

    public ConfigTask(Context context, NetworkManager api, ConfigCallback callback) {
        super();
        this.context = context;
        this.api = api;
        this.callback = callback;
        this.initialized = false;
    }

    @Override
    public final void execute() {
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    public interface ConfigCallback extends TaskCallback<DomainConfigResponse, ApiError, Void> {
    }
}
