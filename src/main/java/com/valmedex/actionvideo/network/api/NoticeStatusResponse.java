/*
 * Parses the status reply. On OK the required "noticeStatus" object becomes a SyncState; otherwise
 * noticeStatus stays null.
 */
package com.valmedex.actionvideo.network.api;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.util.SyncState;

public class NoticeStatusResponse extends ApiResponse {
    private final String TAG = NoticeStatusResponse.class.getName();
    public SyncState noticeStatus;

    public NoticeStatusResponse(HttpEntity entity) throws JSONException {
        super(entity);

        if (status != NetworkManager.ResultCode.OK) {
            this.noticeStatus = null;
        } else {
            JSONObject json = this.json;
            // If the object is missing, this throws JSONException out of the constructor. The
            // local name shadows the inherited status field.
            JSONObject status = json.getJSONObject("noticeStatus");
            try {
                noticeStatus = new SyncState(status);
            } catch (Exception e) {
                Log2.error(TAG, "Exception: ", e);
                // status remains OK here, so callers must still check noticeStatus for null.
                noticeStatus = null;
            }
        }
    }
}
