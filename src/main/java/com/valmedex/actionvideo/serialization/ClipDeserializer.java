/*
 * Turns one JSON object into a TimelineClip and then applies two fixes to it. A private Gson reads
 * the object, and its Clip adapter is TimelineItemDeserializer. If a MediaClip2 has a zero
 * userRotate, it takes the nested timelineClip.UserRotate key when that key exists. If
 * enableKenBurns is true on a video clip that already has an ROI, the ROI is replaced by one
 * rebuilt from the cached analysis of the clip's file.
 */
package com.valmedex.actionvideo.serialization;

import com.torletro.cesar.imaging.RoiAnalysisCache;
import com.torletro.cesar.timeline.RoiAnalysis;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmedex.actionvideo.timeline.ClipChecks;
import com.valmedex.actionvideo.timeline.Clip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.RoiEffect;
import com.valmedex.actionvideo.timeline.TimelineClip;

import java.lang.reflect.Type;

public final class ClipDeserializer implements JsonDeserializer<TimelineClip> {

	/**
	 * This Gson is its own instance, so the nested clip field goes through
	 * TimelineItemDeserializer; the context passed to deserialize is never used.
	 */
	private final Gson gson = new GsonBuilder()
		.registerTypeAdapter(
				Clip.class,
				new TimelineItemDeserializer()
		)
		.create();

	@Override
	public final TimelineClip deserialize(
		JsonElement json,
		Type typeOfT,
		JsonDeserializationContext context
	) {
		final JsonObject jo = json.getAsJsonObject();
		final TimelineClip tc = gson.fromJson(jo, TimelineClip.class);
		// Only a zero rotation is replaced, so a nonzero userRotate that Gson read from the top
		// level wins over the nested key.
		if (tc.userRotate == 0 && tc.clip instanceof MediaClip2) {
			JsonObject tcJo = jo.getAsJsonObject("timelineClip");
			if (tcJo != null) {
				JsonElement ro = tcJo.get("UserRotate");
				if (ro != null) {
					tc.setUserRotate(ro.getAsInt());
				}
			}
		}
		if (tc.clip instanceof MediaClip2) {
			final MediaClip2 mediaClip = (MediaClip2)tc.clip;
			if (ClipChecks.isVideoClip(tc.clip)) {
				final JsonElement enableKenBurnsJe = jo.get("enableKenBurns");
				if (enableKenBurnsJe != null && enableKenBurnsJe.getAsBoolean()) {
					if (mediaClip.roi != null) {
						RoiEffect newRoi = null;
						RoiEffect.Roi newBeginRoi, newEndRoi;
						if (ClipChecks.isVideoClip(mediaClip) && mediaClip.filePath != null) {
							// Rebuild the ROI (type 1) from the stored analysis of the file.
							final RoiAnalysis.Result analysis = RoiAnalysisCache.getAnalysis(mediaClip.filePath);
							if (analysis != null) {
								newBeginRoi = analysis.begin != null ? new RoiEffect.Roi(analysis.begin.toRectF()) : null;
								newEndRoi = analysis.end != null ? new RoiEffect.Roi(analysis.end.toRectF()) : null;
								newRoi = new RoiEffect(1, newBeginRoi, newEndRoi);
							}
						}
						// This also runs when there is no file path or no cached analysis; newRoi
						// is then still null, so the clip's existing ROI is cleared rather than
						// kept.
						mediaClip.setRoi(newRoi);
					}
				}
			}
		}
		return tc;
	}
}
