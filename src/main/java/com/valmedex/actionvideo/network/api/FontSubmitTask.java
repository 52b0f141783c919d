package com.valmedex.actionvideo.network.api;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.valmedex.actionvideo.network.NetworkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the selected font ids and hands back the server's font list.
 */
public class FontSubmitTask extends AsyncApiTask {
    private String TAG = FontSubmitTask.class.getName();

    private final NetworkManager api;
    private final ArrayList<String> fontIds;
    private final FontSubmitCallback callback;
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    public FontSubmitTask(
            NetworkManager api,
            ArrayList<String> fontIds,
            FontSubmitCallback callback) {
        this.api = api;
        this.fontIds = fontIds;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        Log.d(TAG, "run");
        HttpEntity entity = null;

        try {
            Log.d(TAG, "mFonts.size() = " + fontIds.size());
            // With no ids, no request is sent and the response is parsed from a null entity.
            if (fontIds != null && fontIds.size() != 0) {
                AndroidHttpClient httpClient = api.httpClient;

                HttpPost request = new HttpPost();
                request.setURI(new URI(NetworkManager.getFontsUrl()));
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                for (String fontId : fontIds) {
                    // Each id is sent as a repeated "fonts" form field, e.g. fonts=a&fonts=b.
                    params.add(new BasicNameValuePair("fonts", fontId));
                }
                request.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpClient.execute(request);
                entity = response.getEntity();
            }
            FontListResponse fontListResponse = new FontListResponse(entity);

            NetworkManager.ResultCode rc = fontListResponse.getStatus();
            // Cancellation is only checked after the reply has been parsed. A cancelled task
            // reports onCancel(null) even when the server answered OK.
            if (cancelled.get()) {
                callback.onCancel(null);
            } else if (rc != NetworkManager.ResultCode.OK) {
                Log.e(TAG, "call mCallback.error");
                callback.onError(new ApiError(rc, null));
            } else {
                Log.d(TAG, "call mCallback.complete()");
                callback.onResult(fontListResponse);
            }
        } catch (Exception e) {
            // Failures in building the request, the network call or parsing all end here, as an
            // ApiError with a null status.
            Log.e(TAG, "run e = ", e);
            callback.onError(new ApiError(null, e));
        } finally {
            Log.d(TAG, "finally");
        }
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    /**
     * This only sets the flag. A request in flight is not aborted.
     */
    public final void cancel() {
        Log.d(TAG, "cancel task");
        this.cancelled.set(true);
    }

    public interface FontSubmitCallback extends TaskCallback<FontListResponse, ApiError, Void> {
    }
}
