/*
 * Loads one page of up to 15 notices from startIndex, taking them from the local NoticeCache where
 * it can and from the server otherwise. When clearCache is false and the network check passes,
 * execute first reads consecutive cached notices by index. A full page, or a scan that reaches
 * totalCount + 1, answers without any request. Otherwise it asks the server for the rest of the
 * page from the first missing index, merges the reply behind the cached prefix, stores the
 * server's entries by index and reports the merged list.
 */
package com.valmedex.actionvideo.network.api;

import android.net.http.AndroidHttpClient;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.database.DatabaseManager;
import com.valmedex.actionvideo.database.NoticeCache;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.page.notice.Notice;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NoticeLoadTask extends AsyncApiTask {
    private String TAG = NoticeLoadTask.class.getName();

    private final NetworkManager api;
    private final Date date;
    private final int startIndex;
    private final int pageSize;
    private final boolean clearCache;
    private final NoticeCallback callback;
    private final long totalCount;

    public NoticeLoadTask(
            NetworkManager api,
            Date date,
            int startIndex,
            boolean clearCache,
            long totalCount,
            NoticeCallback callback) {
        this.api = api;
        this.date = date;
        this.startIndex = startIndex;
        // Fixed page size. Both the cache scan and the request count derive from it.
        this.pageSize = 15;
        this.clearCache = clearCache;
        this.callback = callback;
        this.totalCount = totalCount;
    }

    @Override
    public final void execute() {
        Log2.debug(TAG, "run");
        NoticeCache cache = DatabaseManager.getStore();
        // The cached prefix. It is later passed to NoticeListResponse so that the merged list
        // begins at startIndex.
        Collection<Notice> cachedNotices = new ArrayList<Notice>();
        int nextIndex = this.startIndex;

        // If cache has all pages, won't do fetch,
        // set notice list and call back without call server
        if (!clearCache && NetworkManager.isNetworkAvailable()) {
            for (int i = 0; i < this.pageSize; i++) {
                // The scan stops at the first missing index, so only a run without gaps is used.
                Notice notice = cache.getNotice(nextIndex);
                if (notice != null) {
                    cachedNotices.add(notice);
                } else {
                    break;
                }
                nextIndex++;
            }
            // The cache answers alone when a full page was found or the scan passed totalCount.
            // For example, with startIndex 30 and all 15 cached, nextIndex is 45.
            if (nextIndex == this.startIndex + this.pageSize || nextIndex == totalCount + 1) {
                NoticeListResponse response = new NoticeListResponse();
                response.notices = cachedNotices;
                // totalCount is the caller's value, because the cache alone cannot provide it.
                response.totalCount = totalCount;
                callback.onResult(response);
                return;
            }
        }

        // If cache not enough, fetch it and append to cache
        int desiredPageSize = this.pageSize - (nextIndex - this.startIndex);
        // The cache scan above is outside this try, so its exceptions reach the caller instead of
        // onError.
        try {
            AndroidHttpClient httpClient = api.httpClient;
            String locale = Locale.getDefault().toString();
            HttpPost request = new HttpPost();
            request.setURI(new URI(NetworkManager.getNoticesUrl()));

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("lang", locale));
            NetworkManager.addCommonParams(params);
            String dateString = NetworkManager.dateFormat.format(date);
            params.add(new BasicNameValuePair("sdate", dateString));
            // E.g. with startIndex 30 and 30 to 33 cached, nextIndex is 34 and count is 11, so
            // only the missing part of the page is requested.
            params.add(new BasicNameValuePair("sindex", String.valueOf(nextIndex)));
            params.add(new BasicNameValuePair("count", String.valueOf(desiredPageSize)));
            request.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            NoticeListResponse noticeList = new NoticeListResponse(entity, cachedNotices);
            NetworkManager.ResultCode rc = noticeList.getStatus();
            if (rc != NetworkManager.ResultCode.OK) {
                Log2.error(TAG, "call mCallback.error");
                callback.onError(new ApiError(rc, null));
            } else {
                Log2.debug(TAG, "call mCallback.complete()");
                if (clearCache) {
                    // The table is emptied only after an OK reply, so a failed refresh keeps the
                    // old cache. Because clearCache also skipped the scan, every returned entry is
                    // then written.
                    cache.db.delete("NoticeCache", null, null);
                }
                // Indices start at startIndex because the merged list begins with the cached
                // prefix. In the example above, the first server notice gets index 34.
                int index = this.startIndex;
                for (Notice n : noticeList.notices) {
                    // Only server entries (index >= nextIndex) are written, including null
                    // placeholders. Cached ones are already stored.
                    if (index >= nextIndex) {
                        cache.putNotice(index, n);
                    }
                    index++;
                }
                callback.onResult(noticeList);
            }
        } catch (Exception e) {
            Log2.error(TAG, "", e);
            callback.onError(new ApiError(null, e));
        } finally {
            Log2.debug(TAG, "finally");
        }
    }

    @Override
    public final void onError(ApiError error) {
        callback.onError(error);
    }

    public interface NoticeCallback extends TaskCallback<NoticeListResponse, ApiError, Void> {
    }
}
