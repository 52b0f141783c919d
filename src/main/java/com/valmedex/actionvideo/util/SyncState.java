package com.valmedex.actionvideo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's notice status: first is the latest notice marker, compared with the stored one for
 * the badge; lastModified is when the notice list last changed. Both keys are required.
 */
public final class SyncState {
    public final long first;
    public final long lastModified;

    public SyncState(JSONObject json) throws JSONException {
        first = json.getLong("first");
        lastModified = json.getLong("lastModified");
    }
}
