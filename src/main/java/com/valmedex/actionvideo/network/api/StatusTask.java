/*
 * Fetches the notice status, with a short-lived cache shared by all instances. execute answers
 * from the static cachedStatus while it is under 300 seconds old and the network check passes.
 * Otherwise it posts the common parameters and the locale, parses a NoticeStatusResponse and, on
 * an OK code, stores it with the current time before calling onResult. Failures go to onError and
 * leave the cache as it was.
 */
package com.valmedex.actionvideo.network.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Pair;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.NetworkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class StatusTask extends AsyncApiTask {
    private static final String TAG = StatusTask.class.getSimpleName();
    /**
     * Static, so every task sees the last OK reply. first is the store time in seconds since the
     * epoch and second is the response.
     */
    private static Pair<Long, NoticeStatusResponse> cachedStatus = null;
    private final Context context;
    private final NetworkManager api;
    private final StatusCallback callback;
    private final int cacheSeconds = 5 * 60;

    public StatusTask(Context context, NetworkManager api, StatusCallback callback) {
        super();
        this.context = context;
        this.api = api;
        this.callback = callback;
    }

    /**
     * Ignores age, so it stays true once any OK reply has been stored.
     */
    public static boolean hasCachedStatus() {
        return cachedStatus != null && cachedStatus.second != null;
    }

    @Override
    public final void execute() {
        Log2.debug(TAG, "run");

        // Whole seconds. E.g. a status stored at 1000 is reused at 1299 and refetched from 1300.
        long now = System.currentTimeMillis() / 1000;
        // When the network check fails, the cache is skipped and a request is attempted.
        if (cachedStatus != null && (now - cachedStatus.first) < cacheSeconds
                && NetworkManager.isNetworkAvailable() && cachedStatus.second != null) {
            Log2.debug(TAG, "Get status in one hour, hit cache");
            callback.onResult(cachedStatus.second);
        } else {
            try {
                AndroidHttpClient httpClient = api.httpClient;

                HttpPost request = new HttpPost();
                request.setURI(new URI(NetworkManager.getStatusUrl()));

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                NetworkManager.addCommonParams(params);
                String locale = Locale.getDefault().toString();
                params.add(new BasicNameValuePair("lang", locale));
                request.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                NoticeStatusResponse st = new NoticeStatusResponse(entity);

                NetworkManager.ResultCode rc = st.getStatus();
                if (rc != NetworkManager.ResultCode.OK) {
                    Log2.error(TAG, "call mCallback.error");
                    callback.onError(new ApiError(rc, null));
                } else {
                    Log2.debug(TAG, "call mCallback.complete()");
                    // The time is taken after the reply arrived, so the 300 seconds count from
                    // then.
                    cachedStatus = Pair.create(System.currentTimeMillis() / 1000, st);
                    callback.onResult(st);
                }
            } catch (Exception e) {
                Log2.error(TAG, String.valueOf(e));
                // Also reached when the callback itself throws, because the call sits inside this
                // try.
                callback.onError(new ApiError(null, e));
            } finally {
                Log2.debug(TAG, "finally");
            }
        }
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    public interface StatusCallback extends TaskCallback<NoticeStatusResponse, ApiError, Void> {
    }
}
