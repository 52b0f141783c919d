/*
 * Requests the entries for a list of font ids and, in its second mode, downloads the fonts.
 * execute posts every id as a repeated "fonts" form field, parses the reply as a FontListResponse
 * and reports to a FontSubmitCallback: onCancel after cancel, onError for a non-OK code or any
 * exception, and onResult otherwise. With a FailureRetryCallback, that callback is the inner
 * FontDownloader, which downloads the listed fonts one by one on the same thread. cancel shares
 * the flag and the current download with both, so it can be called from another thread.
 */
package com.valmedex.actionvideo.network.api;

import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.LargeDownloadResponse;
import com.valmedex.actionvideo.network.LongPair;
import com.valmedex.actionvideo.network.NetworkErrorResponse;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.download.DownloadTask;
import com.valmedex.actionvideo.util.FontInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class FontSubmitTask extends AsyncApiTask {
    private String TAG = FontSubmitTask.class.getName();

    private final NetworkManager api;
    private final ArrayList<String> fontIds;
    private final FontSubmitCallback callback;
    /**
     * Atomic because cancel is called from another thread. It is read after the list request and
     * around each font download.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * The DownloadTask running now, or null. It is volatile so that cancel sees the value the
     * downloading thread wrote.
     */
    private volatile DownloadTask download = null;

    public FontSubmitTask(
            NetworkManager api,
            ArrayList<String> fontIds,
            FontSubmitCallback callback) {
        this.api = api;
        this.fontIds = fontIds;
        this.callback = callback;
    }

    /**
     * Posts the ids, then downloads each listed font into the fonts folder FontManager reads,
     * reporting per font id to retryCallback on the UI thread.
     */
    public FontSubmitTask(
            NetworkManager api,
            ArrayList<String> fontIds,
            FailureRetryCallback retryCallback) {
        this.api = api;
        this.fontIds = fontIds;
        this.callback = new FontDownloader(retryCallback);
    }

    @Override
    public final void execute() {
        Log.d(TAG, "run");
        HttpEntity entity = null;

        try {
            Log.d(TAG, "mFonts.size() = " + fontIds.size());
            // With an empty list no request is sent and entity stays null, so the response
            // constructor below throws and the catch reports onError.
            if (fontIds != null && fontIds.size() != 0) {
                AndroidHttpClient httpClient = api.httpClient;

                HttpPost request = new HttpPost();
                request.setURI(new URI(NetworkManager.getFontsUrl()));
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // Each id becomes its own pair under the same key, so two ids send
                // fonts=a&fonts=b.
                for (String fontId : fontIds) {
                    params.add(new BasicNameValuePair("fonts", fontId));
                }
                request.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpClient.execute(request);
                entity = response.getEntity();
            }
            FontListResponse fontListResponse = new FontListResponse(entity);

            NetworkManager.ResultCode rc = fontListResponse.getStatus();
            // Cancellation is checked first, so a cancelled task reports onCancel(null) whatever
            // code the reply carries.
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
            Log.e(TAG, "run e = ", e);
            // Also reached when a callback method throws, because the calls above sit inside this
            // try.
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
     * This sets the flag and stops a running font download. A request in flight is not aborted.
     */
    public final void cancel() {
        Log.d(TAG, "cancel task");
        this.cancelled.set(true);
        // Reads the volatile field once, so the null check and cancel act on the same task even
        // while the downloader replaces it.
        DownloadTask running = download;
        if (running != null) {
            running.cancel();
        }
    }

    public interface FontSubmitCallback extends TaskCallback<FontListResponse, ApiError, Void> {
    }

    /**
     * Maps are keyed by font id; task is the FontSubmitTask reporting.
     */
    public interface FailureRetryCallback {
        void notifyProgress(Map<String, LongPair> progress, FontSubmitTask task);

        void onResponse(Map<String, LargeDownloadResponse> responses, FontSubmitTask task);

        /**
         * Called instead of onResponse when any font failed. The map then holds only the failed
         * ids.
         */
        void onServerError(Map<String, NetworkErrorResponse> errors, FontSubmitTask task);
    }

    /**
     * Runs on the network thread: downloads the fonts of the list one after another.
     */
    private final class FontDownloader implements FontSubmitCallback {
        private final FailureRetryCallback retryCallback;
        private final Map<String, LongPair> progress = new HashMap<String, LongPair>();
        private final Map<String, LargeDownloadResponse> responses = new HashMap<String, LargeDownloadResponse>();
        private final Map<String, NetworkErrorResponse> errors = new HashMap<String, NetworkErrorResponse>();

        FontDownloader(FailureRetryCallback retryCallback) {
            this.retryCallback = retryCallback;
        }

        @Override
        public void onResult(FontListResponse result) {
            // Fonts go to a fonts folder under external storage. If mkdirs fails, opening each
            // file fails too, and DownloadTask reports that as the font's error.
            File folder = new File(Environment.getExternalStorageDirectory(), "ActionDirector" + File.separator + "fonts");
            folder.mkdirs();
            for (FontInfo font : result.fonts) {
                // Null placeholders from malformed entries are skipped and appear in no map. After
                // a cancel, the remaining fonts are skipped as well.
                if (font == null || cancelled.get()) {
                    continue;
                }
                final String fontId = font.fontId;
                final URI uri;
                try {
                    // A malformed URL is recorded as that font's error, and the loop moves on to
                    // the next font.
                    uri = URI.create(font.url);
                } catch (IllegalArgumentException e) {
                    errors.put(fontId, new NetworkErrorResponse(new ApiError(null, e)));
                    continue;
                }
                // Stored in the field before execute so that cancel can reach it. The file is
                // named after the id, e.g. id 12 gives 12.ttf.
                download = new DownloadTask(api, uri, new File(folder, fontId + ".ttf"), new DownloadTask.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(File file) {
                        responses.put(fontId, new LargeDownloadResponse(file.getAbsolutePath()));
                    }

                    @Override
                    public void onError(ApiError error) {
                        errors.put(fontId, new NetworkErrorResponse(error));
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onProgress(LongPair value) {
                        progress.put(fontId, value);
                        // Copied because later chunks and fonts keep writing progress while the UI
                        // thread reads the snapshot.
                        final Map<String, LongPair> snapshot = new HashMap<String, LongPair>(progress);
                        App.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                retryCallback.notifyProgress(snapshot, FontSubmitTask.this);
                            }
                        });
                    }
                });
                // Catches a cancel that ran after the check at the top of the loop but before this
                // download was stored, when cancel could not reach it.
                if (cancelled.get()) {
                    continue;
                }
                // Runs synchronously here, so fonts download one at a time and the callbacks above
                // run on this thread.
                download.execute();
            }
            download = null;
            // A cancelled run posts no summary to retryCallback.
            if (cancelled.get()) {
                return;
            }
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any failure sends only the errors. E.g. with three fonts and one bad URL,
                    // onServerError gets one entry and the two downloaded paths are not reported.
                    if (errors.isEmpty()) {
                        retryCallback.onResponse(responses, FontSubmitTask.this);
                    } else {
                        retryCallback.onServerError(errors, FontSubmitTask.this);
                    }
                }
            });
        }

        @Override
        public void onError(ApiError error) {
            // The list request itself failed, so every requested id is marked with the same error.
            for (String fontId : fontIds) {
                errors.put(fontId, new NetworkErrorResponse(error));
            }
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryCallback.onServerError(errors, FontSubmitTask.this);
                }
            });
        }

        /**
         * Empty, so a cancel that comes before the list reply leaves retryCallback without any
         * call.
         */
        @Override
        public void onCancel(Void cancel) {
        }
    }
}
