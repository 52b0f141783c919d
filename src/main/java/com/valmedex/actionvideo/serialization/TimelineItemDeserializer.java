/*
 * Builds a concrete Clip subclass from JSON based on the integer type key. The types map as 1 to
 * MediaClip2, 16 to ScriptClip, 8 to MediaClip, 4 to FileClip and 2 to TextOverlay. Each is filled
 * by a Gson whose Effect adapter is EffectDeserializer. MediaClip2 and TextOverlay then get extra
 * handling for alternate keys and defaults. Any other type value returns null.
 */
package com.valmedex.actionvideo.serialization;

import android.graphics.Typeface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torletro.cesar.effects.Effect;
import com.valmedex.actionvideo.timeline.RoiEffect;
import com.valmedex.actionvideo.timeline.FileClip;
import com.valmedex.actionvideo.timeline.Clip;
import com.valmedex.actionvideo.timeline.ScriptClip;
import com.valmedex.actionvideo.timeline.MediaClip;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Transition;

import java.lang.reflect.Type;

public final class TimelineItemDeserializer implements JsonDeserializer<Clip> {

    /**
     * Effects nested anywhere inside a clip, including inside transitions, are read through
     * EffectDeserializer by this Gson.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(
                    Effect.class,
                    new EffectDeserializer()
            )
            .create();

    @Override
    public final Clip deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) {

        return deserializeItem(json);
    }

    private Clip deserializeItem(JsonElement json) {

        Clip item = null;

        JsonObject jsonObject = json.getAsJsonObject();

        // A missing type key throws here; an unrecognised value reaches default, and the method
        // returns null.
        int type = jsonObject.get("type").getAsInt();
        switch (type) {
            case 1:
                {
                    item = gson.fromJson(jsonObject, MediaClip2.class);
                    final MediaClip2 mediaClip = (MediaClip2)item;
                    {
                        // pre-tx and post-tx are alternate keys for the in and out transitions.
                        // Each is used only when its in-tx or out-tx counterpart is absent, so the
                        // in-tx or out-tx value wins when both exist.
                        Transition preTx = gson.fromJson(jsonObject.get("pre-tx"), Transition.class);
                        Transition inTx = gson.fromJson(jsonObject.get("in-tx"), Transition.class);
                        if (preTx != null && inTx == null) {
                            mediaClip.inTransition = preTx;
                        }

                        Transition postTx = gson.fromJson(jsonObject.get("post-tx"), Transition.class);
                        Transition outTx = gson.fromJson(jsonObject.get("out-tx"), Transition.class);
                        if (postTx != null && outTx == null) {
                            mediaClip.outTransition = postTx;
                        }
                    }
                    JsonElement roiJe = jsonObject.get("roi");
                    if (roiJe != null) {
                        JsonObject roiJo = roiJe.getAsJsonObject();
                        if (roiJo != null) {
                            // Only an ROI stored without a type key is rebuilt; one with a type
                            // keeps what Gson read, and the rebuild reuses the begin and end
                            // regions already parsed.
                            JsonElement typeJe = roiJo.get("type");
                            if (typeJe == null) {
                                if (mediaClip.roi != null) {
                                    // An ROI stored without a type is re-created as ROI type 2.
                                    mediaClip.setRoi(new RoiEffect(
                                            2,
                                            mediaClip.roi.beginRoi,
                                            mediaClip.roi.endRoi
                                    ));
                                }
                            }
                        }
                    }
                }
                break;

            case 16:
                item = gson.fromJson(jsonObject, ScriptClip.class);
                break;

            case 8:
                item = gson.fromJson(jsonObject, MediaClip.class);
                break;

            case 4:
                item = gson.fromJson(jsonObject, FileClip.class);
                break;

            case 2:
                item = gson.fromJson(jsonObject, TextOverlay.class);
                {
                    final TextOverlay overlay = (TextOverlay) item;
                    JsonElement fontSizeJe = jsonObject.get("fontSize");
                    if (fontSizeJe != null) {
                        int fontSize = fontSizeJe.getAsInt();
                        // Example: a fontSize of 64 gives 64 / 1280 = 0.05, while zero or negative
                        // sizes are raised to the floor of 1 / 1280.
                        overlay.setNormFontSize(Math.max(fontSize / 1280f, 1f / 1280));
                    }
                    // A missing opacity key means fully opaque, overriding whatever value Gson
                    // left in the field.
                    if (jsonObject.get("opacity") == null) {
                        overlay.opacity = 1.0f;
                    }
                    final String fontPath = overlay.fontPath;
                    Typeface typeface;
                    // The __DEFAULT__ marker selects the platform default typeface. Any other path
                    // is loaded from a file, and a RuntimeException while loading also falls back
                    // to the default.
                    if (fontPath.contentEquals("__DEFAULT__")) {
                        typeface = Typeface.DEFAULT;
                    }
                    else {
                        try {
                            typeface = Typeface.createFromFile(fontPath);
                        }
                        catch (RuntimeException je) {
                            typeface = Typeface.DEFAULT;
                        }
                    }
                    overlay.setTypeface(typeface);
                }
            default:
                break;
        }

        return item;
    }
}
