/*
 * Downloads one URL into a file on the calling thread. execute sends a GET through
 * NetworkManager's shared client and copies the body into destFile in 64 KiB chunks, reporting
 * bytes so far and the content length after each chunk. cancel sets a flag that the loop checks
 * before every read. A cancelled or failed download removes the file, and onStart is not called
 * here.
 */
package com.valmedex.actionvideo.network.download;

import android.net.http.AndroidHttpClient;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.LongPair;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.api.ApiError;
import com.valmedex.actionvideo.network.api.AsyncApiTask;
import com.valmedex.actionvideo.network.api.ProgressTaskCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask extends AsyncApiTask {
    private static final String TAG = DownloadTask.class.getSimpleName();
    public LongPair progress;
    protected URI url;
    /**
     * Atomic because cancel runs on another thread while execute loops.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    private final NetworkManager api;
    private final File destFile;
    private DownloadCallback callback;

    public DownloadTask(NetworkManager api, URI url, File destFile, DownloadCallback callback) {
        this.api = api;
        this.url = url;
        this.destFile = destFile;
        this.callback = callback;
        this.progress = null;
    }

    @Override
    public final void execute() {
        Log2.debug(TAG, "run");

        InputStream inputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;
        int progressSize = 0;

        try {
            AndroidHttpClient httpClient = api.httpClient;
            HttpGet request = new HttpGet();
            request.setURI(url);
            HttpEntity entity = httpClient.execute(request).getEntity();
            // Negative when the server gave no length, and passed on unchanged as the total in
            // each LongPair.
            long contentLength = entity.getContentLength();
            inputStream = entity.getContent();
            byte buffer[] = new byte[1024 * 64];
            fileOutputStream = new FileOutputStream(destFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            int n;
            do {
                // Checked before every read, so a cancel takes effect within one chunk.
                if (cancelled.get()) {
                    Log2.debug(TAG, "call mCallback.cancel()");
                    callback.onCancel();
                    // The return still runs finally, which closes the streams and, because the
                    // flag is set, deletes the partial file.
                    request.abort();
                    return;
                }
                n = inputStream.read(buffer);
                // read returns -1 at the end of the stream and, with a non-empty buffer, never 0,
                // so the loop leaves here rather than by its condition.
                if (n < 0) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, n);
                progressSize += n;
                progress = new LongPair(progressSize, contentLength);
                callback.onProgress(progress);
            } while (n > 0);
            // Streams are closed and nulled here so that finally does not close them again. A
            // failing close lands in the catch and reports an error instead of a result.
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            bufferedOutputStream = null;
            fileOutputStream.close();
            fileOutputStream = null;
            inputStream.close();
            inputStream = null;
            Log2.debug(TAG, "call mCallback.complete()");
            // onResult comes only after every stream is closed, so the file is complete.
            callback.onResult(destFile);
        } catch (Exception e) {
            Log2.error(TAG, "", e);
            // The partial file is removed before the error is reported.
            this.destFile.delete();
            onError(new ApiError(null, e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                // Close failures here are only printed and do not change the outcome already
                // reported.
                e.printStackTrace();
            }

            if (cancelled.get()) {
                this.destFile.delete();
            }
            Log2.debug(TAG, "finally");
        }
    }

    public final void cancel() {
        Log2.debug(TAG, "cancel task");
        // Only sets the flag. If it is set before execute, the request is still sent and the loop
        // stops before its first read.
        this.cancelled.set(true);
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    public interface DownloadCallback extends ProgressTaskCallback<File, ApiError, Void, LongPair> {
    }
}
