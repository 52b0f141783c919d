/*
 * Builds one page of notices by merging cached notices with those parsed from the reply. The list
 * starts with every cached notice, followed by one entry per element of the "notices" array, and
 * totalCount comes from the reply. On a non-OK status, notices is null and totalCount is -1.
 */
package com.valmedex.actionvideo.network.api;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.page.notice.Notice;

public class NoticeListResponse extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = NoticeListResponse.class.getSimpleName();
    public Collection<Notice> notices;
    public long totalCount;

    public NoticeListResponse() {
        super();
    }

    public NoticeListResponse(HttpEntity entity, Collection<Notice> cache) throws JSONException {
        super(entity);
        // Read before the status check, so cache must be non-null even for failed replies.
        int startIndex = cache.size();
        if (status != NetworkManager.ResultCode.OK) {
            notices = null;
            totalCount = -1;
        } else {
            JSONObject json = this.json;
            JSONArray array = json.getJSONArray("notices");
            // E.g. 4 cached and 11 parsed give a list of 15 whose first 4 entries are the cached
            // ones.
            notices = new ArrayList<Notice>(startIndex + array.length());
            if (startIndex != 0) {
                notices.addAll(cache);
            }

            for (int c = 0; c < array.length(); c++) {
                try {
                    JSONObject noticeJson = (JSONObject)array.get(c);
                    Notice notice = new Notice(noticeJson);
                    notices.add(notice);
                } catch (Exception e) {
                    // The placeholder keeps later notices at their positions.
                    notices.add(null);
                }
            }

            this.totalCount = json.getInt("totalCount");
        }
    }
}
