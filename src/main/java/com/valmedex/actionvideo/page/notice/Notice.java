/*
 * Holds one notice parsed from a JSON record. The constructor copies seven keyed values into final
 * fields and also keeps the source object in json.
 */
package com.valmedex.actionvideo.page.notice;

import org.json.JSONException;
import org.json.JSONObject;

public final class Notice
{
    public final JSONObject json;

    // api
    public final long noticeId;
    final String shortDescription;
    final String description;
    final String noticeDate;
    private final String thumbnail;
    final String actionName;
    final String actionUrl;

    /**
     * Any required key that is missing makes org.json throw JSONException here, so no partly
     * filled notice is ever built.
     */
    public Notice(JSONObject source) throws JSONException
    {
        json = source;
        noticeId = json.getLong("nid");
        shortDescription = json.getString("shortdesc");
        description = json.getString("desc");
        noticeDate = json.getString("noticedate");
        thumbnail = json.getString("thumbnail");
        actionName = json.getString("actionname");
        actionUrl = json.getString("actionurl");
    }

}
