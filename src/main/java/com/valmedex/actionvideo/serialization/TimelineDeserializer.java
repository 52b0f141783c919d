/*
 * Reads one track and then repairs it. A Gson reads the track, and its TimelineClip adapter is
 * ClipDeserializer. On type 1 tracks where enableKenBurns is false, type 1 ROIs are removed from
 * video clips. A track saved without volume takes audioGain, or 0.25 when that is missing too. On
 * type 1 and 4 tracks, valid clips with zero or negative duration are removed, after the
 * out-transition of the clip before them is adjusted.
 */
package com.valmedex.actionvideo.serialization;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.loader.EffectRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmedex.actionvideo.timeline.ClipChecks;
import com.valmedex.actionvideo.timeline.Clip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Track;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.timeline.Transition;

import java.lang.reflect.Type;

/*
 * handle the tracks and clips
 */
public final class TimelineDeserializer implements JsonDeserializer<Track> {

	/**
	 * The Gson instances chain: the track reads clips through ClipDeserializer, which reads items
	 * through TimelineItemDeserializer, which reads effects through EffectDeserializer.
	 */
	private final Gson gson = new GsonBuilder()
		.registerTypeAdapter(
				TimelineClip.class,
				new ClipDeserializer()
		)
		.create();

	@Override
	public final Track deserialize(
		JsonElement json,
		Type typeOfT,
		JsonDeserializationContext context
	) {
		final JsonObject jo = json.getAsJsonObject();
		final Track track = gson.fromJson(jo, Track.class);
		if (1 == track.type) {
			final JsonElement enableKenBurnsJe = jo.get("enableKenBurns");
			if (enableKenBurnsJe != null && !enableKenBurnsJe.getAsBoolean()) {
				// Ken Burns disabled: drop ROIs of type 1.
				final int clipCount = track.getClipCount();
				for (int clipIndex = 0; clipIndex < clipCount; clipIndex++) {
					final Clip clip = track.getClip(clipIndex).clip;
					if (ClipChecks.isVideoClip(clip)) {
						final MediaClip2 mediaClip = (MediaClip2)clip;
						if (mediaClip.roi != null && mediaClip.roi.type == 1) {
							mediaClip.setRoi(null);
						}
					}
				}
			}
		}
		// Only a missing volume key triggers the fallback; a volume that is present, whatever its
		// value, is kept as Gson read it.
		if (jo.get("volume") == null) {
			final JsonElement audioGainJe = jo.get("audioGain");
			if (audioGainJe == null) {
				track.setVolume(0.25f);
			}
			else {
				track.setVolume(audioGainJe.getAsFloat());
			}
		}
		if (track.type == 1 || track.type == 4) {
			// The loop walks backwards, so removing clip i does not shift the indices still to be
			// visited.
			for (int i = track.getClipCount() - 1; i >= 0; i--) {
				TimelineClip tl = track.getClip(i);
				if (tl.valid && tl.getDurationUs() <= 0) {
					if (tl.clip instanceof MediaClip2) {
						TimelineClip former = i - 1 >= 0 ? track.getClip(i - 1) : null;
						// latter is taken before removal, so it is the clip that will follow
						// former once tl is gone.
						TimelineClip latter = i + 1 < track.getClipCount() ? track.getClip(i + 1) : null;
						if (former != null && former.clip instanceof MediaClip2) {
							final MediaClip2 formerMediaClip = (MediaClip2) former.clip;
							if (null != formerMediaClip.outTransition) {
								if (latter == null) {
									// No latter clip: Set transition to null
									formerMediaClip.outTransition = null;
									System.out.println("Reset former.postTransition to null");
								}
								else if (!com.torletro.cesar.timeline.Transition.isNoTransition(formerMediaClip.outTransition.effect)) {
									// A latter clip, but not noTransition: Set transition to noTransition.
									final Effect noTx = EffectRegistry.getEffect("private_", "NoTransition");
									formerMediaClip.outTransition = new Transition(noTx);
									formerMediaClip.outTransition.durationUs = 2000000L;
									System.out.println("Reset former.postTransition to noTransition");
								}
								else {
									// NoTransition: Reset duration to half the shorter neighbour, at most 2 sec.
									final long transitionDurationUs = Math.min(4000000L, Math.min(former.getDurationUs(), latter.getDurationUs())) / 2L;
									formerMediaClip.outTransition.durationUs = transitionDurationUs;
									System.out.println("Reset former.postTransition duration to " + transitionDurationUs);
								}
							}
						}
					}
					// Every valid clip with a non-positive duration is removed, whether or not it
					// is a MediaClip2 and whether or not its neighbour was changed.
					track.removeClip(tl);
				}
			}
		}
		return track;
	}
}
