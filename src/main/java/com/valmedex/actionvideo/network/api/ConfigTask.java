/*
 * Fetches the app's domain configuration. execute posts the common parameters to the init URL,
 * parses the reply as a DomainConfigResponse and reports it to the ConfigCallback, with onResult
 * for an OK code and onError otherwise. The request blocks, and the callback runs on the thread
 * that called execute, so execute must not run on Android's main thread.
 */
package com.valmedex.actionvideo.network.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.NetworkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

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
        Log2.debug(TAG, "run");
        try {
            // Uses the client shared through NetworkManager instead of creating one per task.
            AndroidHttpClient httpClient = api.httpClient;

            HttpPost request = new HttpPost();
            request.setURI(new URI(NetworkManager.getInitUrl()));
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            NetworkManager.addCommonParams(params);
            request.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(request);
            // An OK reply sets NetworkManager's domain while it is built.
            DomainConfigResponse config = new DomainConfigResponse(response.getEntity());

            // A reply that parsed but carries a non-OK code is reported with that code and no
            // exception.
            NetworkManager.ResultCode rc = config.getStatus();
            if (rc != NetworkManager.ResultCode.OK) {
                Log2.error(TAG, "call mCallback.error");
                callback.onError(new ApiError(rc, null));
            } else {
                Log2.debug(TAG, "call mCallback.complete()");
                initialized = true;
                callback.onResult(config);
            }
        } catch (Exception e) {
            Log2.error(TAG, String.valueOf(e));
            // Network, JSON and unknown-status failures all arrive here with a null code. An
            // exception thrown by callback.onResult above is also caught and reported through
            // onError.
            callback.onError(new ApiError(null, e));
        }
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    public interface ConfigCallback extends TaskCallback<DomainConfigResponse, ApiError, Void> {
    }
}
