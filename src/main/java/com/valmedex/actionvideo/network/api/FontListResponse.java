/*
 * Parses the font list reply into FontInfo entries, one per element of the "fonts" array, in array
 * order.
 */
package com.valmedex.actionvideo.network.api;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.util.FontInfo;

public final class FontListResponse extends ApiResponse {
    public ArrayList<FontInfo> fonts = null;

    /**
     * For a locally built response: status is OK and fonts stays null.
     */
    public FontListResponse() {
        super();
    }

    public FontListResponse(HttpEntity entity) throws JSONException {
        super(entity);
        if (status != NetworkManager.ResultCode.OK) {
            fonts = null;
        } else {
            // A missing "fonts" array throws JSONException out of the constructor.
            JSONArray array = json.getJSONArray("fonts");
            int length = array.length();

            fonts = new ArrayList<FontInfo>(length);

            for (int c = 0; c < array.length(); c++) {
                try {
                    FontInfo font;
                    JSONObject fontJson = (JSONObject) array.get(c);
                    font = new FontInfo();
                    font.fontId = fontJson.getString("fontId");
                    font.fontName = fontJson.getString("name");
                    font.url = fontJson.getString("url");
                    // The display name is looked up in FontInfo's static table, keyed by the
                    // server's font name.
                    font.displayName = FontInfo.fontNames.get(font.fontName);

                    fonts.add(font);
                } catch (Exception e) {
                    // A malformed element becomes a null placeholder, so positions still match the
                    // array, e.g. a bad second element of three gives [a, null, c].
                    fonts.add(null);
                }
            }
        }
    }
}
