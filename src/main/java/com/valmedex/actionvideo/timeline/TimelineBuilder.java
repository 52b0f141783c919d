/*
 * Converts an app-side track of timeline clips into an engine Layer that holds two tracks of cuts
 * and a list of transitions. buildTimeline walks the clips in order and asks a SegmentBuilder for
 * each clip's Cut and for the transition before it. It deals the resulting cuts over the two
 * tracks and records color-adjustment effects as it goes. ClipBuilder makes the main picture cuts,
 * KeyframeBuilder makes text, script and picture-in-picture overlays with keyframed blending, and
 * FadeBuilder makes audio cuts with volume fades. Each builder keeps a path-keyed sourceCache so
 * that clips sharing a file share one MetaData, and applyTimeRanges splits a video cut into child
 * cuts for speed, replay and reverse segments.
 */
package com.valmedex.actionvideo.timeline;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cesar.timing.ClipRange;
import com.torletro.cesar.effects.BooleanParameter;
import com.torletro.cesar.effects.Keyframe;
import com.torletro.cesar.effects.KeyframeList;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.timeline.CanvasSpec;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Effect;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.ImageMeta;
import com.torletro.cesar.timeline.Layer;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PipCut;
import com.torletro.cesar.timeline.PlainMeta;
import com.torletro.cesar.timeline.PlainTitle;
import com.torletro.cesar.timeline.TemplateLoader;
import com.torletro.cesar.timeline.TitleText;
import com.torletro.cesar.timeline.Track;
import com.torletro.cesar.timeline.Transition;
import com.torletro.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Only the package-private constructor and static factories create instances; the one piece of
 * instance state is colorAdjustments, which buildTimeline fills as a side effect.
 */
public class TimelineBuilder {
	private static final String tag = TimelineBuilder.class.getSimpleName();

	/**
	 * Maps a clip to the "private_"/"ColorAdj" effects found on its cuts. An entry is written or
	 * removed only for clips whose cut media is a PlainTitle, and it persists across buildTimeline
	 * calls until that clip is processed again.
	 */
	public final HashMap<MediaClip2, ArrayList<Effect>> colorAdjustments = new HashMap<MediaClip2, ArrayList<Effect>>();

	TimelineBuilder() {
	}

	/**
	 * Adds the transition between the given cuts unless it is missing or has no effect.
	 */
	private static boolean addTransitionSegment(List<Transition> videoTransition, Transition transitionTrx,
			Cut preCut, Cut curCut) {
		// ArrayList.add returns true, so the result is false only when the transition is null or
		// carries no effect.
		boolean isCreate = false;
		if (transitionTrx != null) {
			if (!Transition.isNoTransition(transitionTrx.effect)) {
				// Null ends are left out, so an opening transition lists only [curCut], a closing
				// one only [preCut], and a joining one lists previous then current.
				List<Cut> cuts = new ArrayList<Cut>();
				if (preCut != null) {
					cuts.add(preCut);
				}
				if (curCut != null) {
					cuts.add(curCut);
				}
				transitionTrx.cuts = cuts;
				isCreate = videoTransition.add(transitionTrx);
			}
		}
		return isCreate;
	}

	/**
	 * Only MediaClip2 clips are handled. A clip whose colorAdjustment is null loses any earlier
	 * entry, so stale effects are not reported after the adjustment is removed.
	 */
	private void collectColorAdjustments(List<Cut> cutList, Clip clip) {
		if (clip instanceof MediaClip2) {
			MediaClip2 mc = (MediaClip2) clip;
			if (mc.colorAdjustment == null) {
				colorAdjustments.remove(mc);
				return;
			}

			// Scans every cut of the clip, which is either the single cut or its speed children,
			// and skips cuts without effects and effects without a video effect.
			ArrayList<Effect> adjList = new ArrayList<Effect>();
			for (Cut cut : cutList) {
				List<Effect> effectList = cut.getEffects();
				if (effectList == null)
					continue;
				for (Effect effect : effectList) {
					if (effect == null || effect.videoEffect == null)
						continue;
					if ("private_".equals(effect.videoEffect.category) && "ColorAdj".equals(effect.videoEffect.resourceName)) {
						adjList.add(effect);
					}
				}
			}
			// The stored list may be empty when the clip has an adjustment but no cut carries a
			// matching effect.
			colorAdjustments.put(mc, adjList);
		}
	}

	/**
	 * Returns null both for a null track and when no clip produced a cut. Clips that are not
	 * valid, or for which the builder returns null, are skipped without updating preTimeClip, so
	 * the next transition joins the last clip that did produce a cut.
	 */
	final Layer buildTimeline(com.valmedex.actionvideo.timeline.Track track, SegmentBuilder builder) {
		if (track == null)
			return null;

		// create new timeline
		com.torletro.cesar.timeline.Track track1 = new Track();
		com.torletro.cesar.timeline.Track track2 = new Track();
		ArrayList<Cut> cutList1 = new ArrayList<Cut>();
		ArrayList<Cut> cutList2 = new ArrayList<Cut>();
		List<Transition> videoTransitions = new ArrayList<Transition>();
		TimelineClip preTimeClip = null;
		Cut preCut = null;
		for (int i = 0, size = track.getClipCount(); i < size; i++) {
			TimelineClip timeClip = track.getClip(i);
			if (timeClip.valid) {
				Cut curCut = builder.createSegment(timeClip);
				if (curCut != null) {
					List<Cut> cutList = new ArrayList<Cut>();
					// When applyTimeRanges gave the cut children, only the children go onto the
					// tracks and the parent is used just as a template.
					if (curCut.getChildren().isEmpty()) {
						cutList.add(curCut);
					} else {
						List<Cut> childrenCutList = curCut.getChildren();
						cutList.addAll(childrenCutList);
					}

					// In this builder set, a PlainTitle is the media ClipBuilder creates for video
					// clips, so color adjustments are gathered for video cuts only.
					if (curCut.getMedia() instanceof PlainTitle) {
						collectColorAdjustments(cutList, timeClip.clip);
					}

					// distribute the cuts alternately over the two tracks
					for (Cut cut : cutList) {
						// Each cut goes to whichever track is shorter, with ties going to track 1.
						// For example, three children give list1, list2, list1, and the next
						// single cut then goes to list2, so neighbouring cuts sit on different
						// tracks where a transition can overlap them.
						if (cutList1.size() <= cutList2.size()) {
							cutList1.add(cut);
						} else {
							cutList2.add(cut);
						}
					}

					// generate video transitions
					if (preTimeClip == null) {
						// The first clip that produced a cut gets an opening transition with no
						// previous cut. Every later one is joined from the last cut of the
						// previous clip to its own first cut.
						Transition inTransition = builder.createTransition(null, timeClip);
						addTransitionSegment(videoTransitions, inTransition, null, cutList.get(0));
					} else {
						Transition transition = builder.createTransition(preTimeClip, timeClip);
						addTransitionSegment(videoTransitions, transition, preCut, cutList.get(0));
					}

					preTimeClip = timeClip;
					// Only the last cut of the clip is kept, because the next transition starts
					// from the end of this clip.
					preCut = cutList.get(cutList.size() - 1);

				}
			}
		}

		// The closing transition comes after the last clip. When no clip produced a cut, both
		// arguments are null and every builder here returns null, so nothing is added.
		Transition outTransition = builder.createTransition(preTimeClip, null);
		addTransitionSegment(videoTransitions, outTransition, preCut, null);

		Layer layer = null;

		// A layer exists only when some cut exists. One of its tracks may still be empty, and
		// transitions stay unset when the list is empty.
		if (cutList1.size() != 0 || cutList2.size() != 0) {
			track1.cutList = cutList1;
			track2.cutList = cutList2;
			layer = new Layer();
			layer.track1 = track1;
			layer.track2 = track2;
			if (videoTransitions.size() > 0) {
				layer.transitions = videoTransitions;
			}
		}

		return layer;
	}

	/**
	 * Builds the main picture cuts. The clip is cast to MediaClip2 without a check, so any other
	 * clip type here throws ClassCastException.
	 */
	private static final class ClipBuilder extends SegmentBuilder {
		ClipBuilder() {
		}

		@Override
		final Cut createSegment(TimelineClip timeClip) {

			MediaClip2 mediaClip = (MediaClip2) timeClip.clip;
			String path = mediaClip.filePath;
			MetaData source;
			// A color pattern with no file becomes a fresh uncached ImageMeta. Otherwise an empty
			// path drops the clip by returning null.
			if (mediaClip.isColorPattern() && path == null) {
				source = new ImageMeta();
				setMediaSource((ImageMeta) source, mediaClip.colorPattern);
			} else {
				if (TextUtils.isEmpty(path)) {
					return null;
				}
				source = sourceCache.get(path);
				File file = new File(path);
				String debugMime = mediaClip.mimeType;
				// The detected mime type is written back onto the clip before the isVideo/isImage
				// checks below, so the kind is chosen from the detected type.
				String mimeType = FileUtils.getMimeType(file, mediaClip.mimeType, null);
				if (!mimeType.equalsIgnoreCase(mediaClip.mimeType)) {
					mediaClip.mimeType = mimeType;
				}

				// Rotation and path are set only when the MetaData is first created, so a later
				// clip with the same path reuses the first clip's orientation.
				if (source == null) {
					if (mediaClip.isVideo()) {
						source = new PlainTitle();
					} else if (mediaClip.isImage()) {
						source = new MultiPathMeta();
					} else if ( mediaClip.isColorPattern()) {
						source = new ImageMeta();
						setMediaSource((ImageMeta) source, mediaClip.colorPattern);
					} else {
						throw new UnsupportedOperationException("Unexpected mime type: " + debugMime + " -> " + mediaClip.mimeType + ", path: " + path);
					}
					int orientation = mediaClip.orientation;

					// Java's % keeps the sign, so -90 becomes -90 and then 270, while 450 becomes
					// 90.
					orientation = orientation % 360;
					if (orientation < 0) {
						orientation = 360 + orientation;
					}
					// setRotation recognises only exactly 90, 180 and 270, so an angle such as 45
					// ends up as ORIENTATION_0.
					setRotation(source, orientation);
					source.setPath(path);
					sourceCache.put(path, source);
				}
			}

			Cut cut = new Cut();
			cut.setMedia(source);
			cut.setTimelineStart(timeClip.beginUs);
			cut.setTimelineEnd(timeClip.endUs);
			cut.setMediaStart(mediaClip.inTimeUs);
			cut.setMediaEnd(mediaClip.outTimeUs);
			cut.userRotation = Cut.UserRotation.fromEncoded(timeClip.userRotate);

			// set roi
			RoiEffect roi = mediaClip.roi;
			if (roi == null) {
				cut.setRoi(null);
			} else {
				RoiEffect.Roi beginRoi = roi.beginRoi;
				RoiEffect.Roi endRoi = roi.endRoi;
				// Either end of the region of interest may be absent; each present end is
				// converted through its RectF.
				Cut.RoiEffect.Roi beginRoi2 = beginRoi != null ? new Cut.RoiEffect.Roi(beginRoi.toRectF()) : null;
				Cut.RoiEffect.Roi endRoi2 = endRoi != null ? new Cut.RoiEffect.Roi(endRoi.toRectF()) : null;
				Cut.RoiEffect roi2 = new Cut.RoiEffect(beginRoi2, endRoi2);
				cut.setRoi(roi2);
			}

			// Effects are attached before applyTimeRanges clones this cut into children.
			addEffectList(cut, timeClip);

			// create speed segments
			if (mediaClip.isVideo()) {
				// Only video clips are split into speed segments; images and color patterns keep
				// one cut.
				applyTimeRanges(cut, timeClip, mediaClip);
			}
			return cut;
		}

		@Override
		final Transition createTransition(TimelineClip preTimeClip, TimelineClip curTimeClip) {
			// Video transitions take their effect from the clip's in- or out-transition, not from
			// its audio transition.
			return transitionBetween(preTimeClip, curTimeClip, false);
		}

		/**
		 * Generate an effect list to later be applied to a Cut in a layer of the timeline
		 * @param mediaCut The Cut to apply an effect list to
		 * @param timelineClip Used to access an effect list of this media clip
		 */
		private static void addEffectList(Cut mediaCut, TimelineClip timelineClip) {
			// Isolate the relevant effects list from this tl clip
			MediaClip2 mediaClip = (MediaClip2) timelineClip.clip;
			// The effects are copied into an array before the engine effects are built from them.
			com.valmedex.actionvideo.timeline.Effect tlEffectList[] = new com.valmedex.actionvideo.timeline.Effect[mediaClip.effects.size()];
			tlEffectList = mediaClip.effects.toArray(tlEffectList);
			com.valmedex.actionvideo.timeline.Effect colorAdjust = mediaClip.colorAdjustment;

			// filterCount only sizes the list. A color adjustment whose effect is null adds
			// nothing, but a regular effect with a null effect still adds an entry with a null
			// videoEffect.
			if (tlEffectList.length != 0 || colorAdjust != null) {

				int filterCount = tlEffectList.length;
				if ( colorAdjust != null ) {
					filterCount++;
				}
				List<Effect> timlineEffects = new ArrayList<Effect>(filterCount);

				// color adjustment goes first
				if (colorAdjust != null && colorAdjust.effect != null) {
					Effect effect = new Effect();
					effect.videoEffect = colorAdjust.effect.copy();
					effect.timelineStart = mediaCut.getTimelineStart();
					effect.timelineEnd = mediaCut.getTimelineEnd();
					timlineEffects.add(effect);
				}

				// Each effect gets its own copy and spans the whole cut, so two clips never share
				// one effect instance.
				for (com.valmedex.actionvideo.timeline.Effect timlineEffect : tlEffectList) {
					Effect effect = new Effect();
					com.torletro.cesar.effects.Effect videoEffect = null;
					if (timlineEffect.effect != null) {
						videoEffect = timlineEffect.effect.copy();
					}

					effect.videoEffect = videoEffect;
					effect.timelineStart = mediaCut.getTimelineStart();
					effect.timelineEnd = mediaCut.getTimelineEnd();
					timlineEffects.add(effect);
				}
				mediaCut.setEffects(timlineEffects);
			}
		}
	}

	/**
	 * Builds overlay cuts. When keepText is false, titles are emitted with empty text and every
	 * media clip is replaced by a color-0 canvas, while timing and blending are kept.
	 */
	private static final class KeyframeBuilder extends SegmentBuilder {
		/**
		 * Used only to size the title font relative to the output frame.
		 */
		private final int frameWidth, frameHeight;
		private final boolean keepText;

		KeyframeBuilder(int frameWidth, int frameHeight, boolean keepText) {
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.keepText = keepText;
		}

		@Override
		final Cut createSegment(TimelineClip timeClip) {

			Clip clip = timeClip.clip;
			Cut cut;
			if (clip instanceof TextOverlay) {
				TextOverlay textClip = (TextOverlay) timeClip.clip;
				TitleText source = new TitleText();

				// Setting properties from a copy means the title never changes the clip's own
				// effect object.
				source.setProperties(textClip.effect.copy());
				source.setTitle(keepText ? textClip.text : "");
				source.setFontParams(textClip.fontName, textClip.normFontSize, frameWidth, frameHeight);

				source.setBorderVisible(textClip.borderEnabled);
				source.setFaceVisible(textClip.faceEnabled);
				source.setShadowVisible(textClip.shadowEnabled);

				// Use shadowFilled as kerningEnabled
				source.setKerningEnabled(textClip.shadowFilled);
				source.setShadowAlpha(textClip.shadowOpacity);

				// The order matters: a nonzero width is applied first, then a disabled border
				// forces the width to 0, while the border alpha set above remains.
				if ( textClip.borderWidth != 0.0f ) {
					source.setBorder(textClip.borderWidth, textClip.borderColor, textClip.borderColor);
					source.setBorderAlpha(textClip.borderOpacity);
				}
				if ( !textClip.borderEnabled ) {
					source.setBorder(0.0f, textClip.borderColor, textClip.borderColor);
				}
				if (textClip.shadowEnabled) {
					source.setShadow(textClip.shadowColor, textClip.shadowDistance, textClip.shadowFilled);
				}
				// bit 1 of fontStyle is bold, bit 2 is italic
				int fontStyle = textClip.fontStyle;
				// fontStyle 1 gives BOLD, 2 gives NORMAL|ITALIC, which is ITALIC, 3 gives
				// BOLD_ITALIC, and 0 gives NORMAL.
				int style = (fontStyle & 1) == 1 ? Typeface.BOLD : Typeface.NORMAL;
				if ((fontStyle & 3) == 3) {
					style = Typeface.BOLD_ITALIC;
				} else if ((fontStyle & 2) == 2) {
					style |= Typeface.ITALIC;
				}
				source.setFaceStyle(textClip.fontColor,
						textClip.fontColor,
						1,
						0,
						textClip.typeface,
						style);

				// Only the values 1 and 2 are passed through; any other alignment value becomes 0.
				// The same rule applies to the placement alignments below.
				int textAlign = 0;
				switch (textClip.textAlignment) {
				case 1:
					textAlign = 1;
					break;
				case 2:
					textAlign = 2;
					break;
				}
				source.setTextAlign(textAlign);

				// A disabled face is drawn fully transparent whatever its stored opacity.
				source.setFaceAlpha(textClip.faceEnabled ? textClip.faceOpacity : 0.0f);
				TextOverlay.Coordinates coordinate = textClip.coordinates;

				// Without coordinates no placement is set, and the title keeps TitleText's default
				// placement.
				if (coordinate != null) {
					float x = coordinate.x;
					float y = coordinate.y;
					float width = coordinate.width;
					float height = coordinate.height;
					int horizontalAlign = 0;
					switch (coordinate.horizontalAlign) {
					case 1:
						horizontalAlign = 1;
						break;
					case 2:
						horizontalAlign = 2;
						break;
					}
					int verticalAlign = 0;
					switch (coordinate.verticalAlign) {
					case 1:
						verticalAlign = 1;
						break;
					case 2:
						verticalAlign = 2;
						break;
					}
					int rotateAngle = coordinate.rotateAngle;
					source.setPlacement(x, y, width, height, horizontalAlign, verticalAlign, rotateAngle);
				}

				cut = new Cut();
				cut.setTimelineStart(timeClip.beginUs);
				cut.setTimelineEnd(timeClip.endUs);
				cut.setMediaStart(textClip.inTimeUs);
				cut.setMediaEnd(textClip.outTimeUs);
				cut.setMedia(source);
			} else if (clip instanceof ScriptClip) {
				ScriptClip scriptClip = (ScriptClip) clip;
				// Script clips are not cached; each one gets its own TemplateLoader pointing at
				// the script file.
				TemplateLoader templateLoader = new TemplateLoader();
				templateLoader.setPath(scriptClip.scriptFilePath);

				cut = new Cut();
				cut.setTimelineStart(timeClip.beginUs);
				cut.setTimelineEnd(timeClip.endUs);
				cut.setMediaStart(scriptClip.inTimeUs);
				cut.setMediaEnd(scriptClip.outTimeUs);
				cut.setMedia(templateLoader);

			} else if (clip instanceof MediaClip) {
				MediaClip mediaClip = (MediaClip) timeClip.clip;
				MetaData source;
				String path = mediaClip.filePath;

				// These canvas sources are neither cached nor read from disk.
				if (!keepText) {
					source = new ImageMeta();
					setMediaSource((ImageMeta) source, new BackgroundColor(0));
				} else if (mediaClip.hasColorPattern() && path == null) {
					source = new ImageMeta();
					setMediaSource((ImageMeta) source, mediaClip.colorPattern);
				} else {
					// Drawables skip mime detection; for other clips the detected type is stored
					// on the clip before the kind is chosen.
					source = sourceCache.get(path);
					String debugMime = mediaClip.mimeType;

					// drawables keep their mime type
					if( !mediaClip.isDrawable() ) {
						String mimeType = FileUtils.getMimeType(new File(path), mediaClip.mimeType, null);
						if (!mimeType.equalsIgnoreCase(mediaClip.mimeType)) {
							mediaClip.mimeType = mimeType;
						}
					}
					// The kind is tested in the order video, image, color pattern, drawable, and
					// anything else throws.
					if (source == null) {
						if (mediaClip.isVideo()) {
							source = new PlainTitle();
						} else if (mediaClip.isImage()) {
							source = new MultiPathMeta();
						} else if (mediaClip.hasColorPattern()) {
							source = new ImageMeta();
							setMediaSource((ImageMeta) source, mediaClip.colorPattern);
						} else if( mediaClip.isDrawable() ) {
							source = new PlainMeta();
						} else {
							throw new UnsupportedOperationException("Unexpected mime type: " + debugMime + " -> " + mediaClip.mimeType + ", path: " + path);
						}
						int orientation = mediaClip.orientation;
						orientation = orientation % 360;
						if (orientation < 0) {
							orientation = 360 + orientation;
						}

						setRotation(source, orientation);
						source.setPath(path);

						// set animation images
						if (mediaClip.isSticker()) {
							// Runs only on a cache miss. Each animation frame path goes into slot
							// i, and the total duration is split evenly; for example, 1000 ms over
							// 10 images gives 100000 µs per frame.
							int count = mediaClip.animationImages.size();
							if (count > 0) {
								for (int i = 0; i < count; ++i) {
									((MultiPathMeta) source).setPathAt(i, mediaClip.animationImages.get(i));
								}
								long amd = mediaClip.animationDurationMs * 1000L;
								((MultiPathMeta) source).frameDuration = amd / count;
							}
						}

						sourceCache.put(path, source);
					}
				}
				PipCut pipCut = new PipCut();
				pipCut.setMedia(source);
				pipCut.setTimelineStart(timeClip.beginUs);
				pipCut.setTimelineEnd(timeClip.endUs);
				pipCut.setMediaStart(mediaClip.inTimeUs);
				pipCut.setMediaEnd(mediaClip.outTimeUs);

				// add blending effect
				com.torletro.cesar.effects.Effect effect = EffectRegistry.getEffect("private_", "PInPEffect");
				// The registry effect becomes the cut's blending effect, and the keyframe
				// parameters below are added to that same object.
				Effect timelineEffect = new Effect();
				timelineEffect.videoEffect = effect;
				timelineEffect.timelineStart = pipCut.getTimelineStart();
				timelineEffect.timelineEnd = pipCut.getTimelineEnd();
				pipCut.blendingEffect = timelineEffect;

				if (keepText) {
					// keyframe
					com.torletro.cesar.effects.FloatParameter sourceAspectRatio = new com.torletro.cesar.effects.FloatParameter(1, 0, 0);

					// Stickers and other clips keep the aspect-ratio value that the FloatParameter
					// constructor gave it.
					if (mediaClip.isImage() || mediaClip.isVideo()) {
						if (!mediaClip.isSticker()) {
							// set sourceAspectRatio for images and videos
							float ratio;
							// Width and height are swapped for sideways sources; for example, a
							// 1920x1080 video at 90 degrees gives 1080/1920 = 0.5625.
							if (mediaClip.orientation == 90 || mediaClip.orientation == 270) {
								ratio = mediaClip.height / (float) mediaClip.width;
							} else {
								ratio = mediaClip.width / (float) mediaClip.height;
							}
							sourceAspectRatio.value[0] = ratio;
						}
					}

					sourceAspectRatio.setLabel("sourceAspectRatio");
					effect.addParameter(sourceAspectRatio);

					// Durations are in microseconds. Clips of at least 2 s that are not drawables
					// fade in over the first 0.5 s and out over the last 0.5 s, with pan as a
					// fraction of the duration. For a 4 s clip, pan = 0.125, giving opacity
					// keyframes 0, 1, 1, 0 at 0, 0.125, 0.875 and 1. Shorter clips get a single
					// fully opaque keyframe.
					final long duration = pipCut.getTimelineEnd() - pipCut.getTimelineStart();
					List<PipLayout> poslist = new ArrayList<PipLayout>();

					float pan;
					if (duration >= 2000000 && !mediaClip.isDrawable()) {
						// set the animation
						pan = 500000f / duration;
						PipLayout pos = new PipLayout(0);
						pos.opacity = 0.0f;
						poslist.add(pos);

						pos = new PipLayout(pan);
						pos.opacity = 1.0f;
						poslist.add(pos);

						pos = new PipLayout(1.0f - pan);
						pos.opacity = 1.0f;
						poslist.add(pos);

						pos = new PipLayout(1.0f);
						pos.opacity = 0.0f;
						poslist.add(pos);
					} else {

						// set the animation
						PipLayout pos = new PipLayout(0);
						pos.opacity = 1.0f;
						poslist.add(pos);
					}

					addKeyframeLists(mediaClip, effect, poslist);
					// Add the keyframes when exists
					mediaClip.ensurePipLayer();
					// The clip's own layouts are appended to the same keyframe lists after the
					// fade keyframes. The unmodifiable wrapper keeps addKeyframeLists from
					// changing the clip's list.
					addKeyframeLists(mediaClip, effect, Collections.unmodifiableList(mediaClip.pipLayers));
					Cut.UserRotation userRotate = Cut.UserRotation.fromEncoded(timeClip.userRotate);

					// Only the horizontal flip at 0 degrees adds a flipHorizontal parameter, and
					// its value is left at the BooleanParameter default.
					if (userRotate == Cut.UserRotation.USER_ROTATION_H_FLIP_0) {
						BooleanParameter param = new BooleanParameter();
						param.setLabel("flipHorizontal");
						effect.addParameter(param);
					}
				}

				cut = pipCut;
			} else {
				// Returning null makes buildTimeline skip this clip.
				Log.e(tag, "It is impossible going here");
				cut = null;
			}
			return cut;
		}

		/**
		 * Appends one keyframe per layout, at time pos.pan, to each of four labelled lists,
		 * reusing a list the effect already has so that repeated calls accumulate keyframes.
		 */
		private static void addKeyframeLists(MediaClip mediaClip, com.torletro.cesar.effects.Effect effect, List<PipLayout> poslist) {

			// Returning before any lookup means an empty list never creates empty keyframe lists.
			if (poslist == null || poslist.isEmpty()) {
				return;
			}

			// Position keyframe list
			KeyframeList positionList = (KeyframeList) effect.getParameter("positionList");

			// Each list is checked on its own, so a layout with a valid opacity but a NaN position
			// still adds an opacity keyframe.
			if (positionList == null) {
				positionList = new KeyframeList();
				positionList.setLabel("positionList");
				effect.addParameter(positionList);
			}

			for (PipLayout pos : poslist) {
				boolean xvalid = pos.positionX != null && !pos.positionX.isNaN() && !pos.positionX.isInfinite();
				boolean yvalid = pos.positionY != null && !pos.positionY.isNaN() && !pos.positionY.isInfinite();
				if (!xvalid || !yvalid) {
					continue;
				}

				Keyframe kf = new Keyframe(pos.pan, pos.positionX, pos.positionY);
				positionList.addKeyframe(kf);
			}

			// scale keyframe list
			KeyframeList scaleKeyframe = (KeyframeList) effect.getParameter("scaleList");
			if (scaleKeyframe == null) {
				scaleKeyframe = new KeyframeList();
				scaleKeyframe.setLabel("scaleList");

				effect.addParameter(scaleKeyframe);
			}
			for (PipLayout pos : poslist) {

				boolean validWidth = pos.width != null && !pos.width.isNaN() && !pos.width.isInfinite();
				boolean validHeight = pos.height != null && !pos.height.isNaN() && !pos.height.isInfinite();

				if (!validWidth || !validHeight) {
					continue;
				}
				Keyframe kf = new Keyframe(pos.pan, pos.width, pos.height);
				scaleKeyframe.addKeyframe(kf);
			}

			// opacity key frame
			KeyframeList opacityKeyframe = (KeyframeList) effect.getParameter("opacityList");
			if (opacityKeyframe == null) {
				opacityKeyframe = new KeyframeList();
				opacityKeyframe.setLabel("opacityList");
				effect.addParameter(opacityKeyframe);
			}

			for (PipLayout pos : poslist) {

				boolean validOpacity = pos.opacity != null && !pos.opacity.isNaN() && !pos.opacity.isInfinite();

				if (!validOpacity) {
					continue;
				}

				// The layout opacity is scaled by the clip opacity; for example, a layout opacity
				// of 1.0 on a clip at 0.5 gives 0.5.
				Keyframe kf = new Keyframe(pos.pan, pos.opacity * mediaClip.opacity);
				opacityKeyframe.addKeyframe(kf);
			}

			// Rotate key frame
			KeyframeList rotatekeyframe = (KeyframeList) effect.getParameter("rotateList");
			if (rotatekeyframe == null) {
				rotatekeyframe = new KeyframeList();
				rotatekeyframe.setLabel("rotateList");
				effect.addParameter(rotatekeyframe);
			}

			for (PipLayout pos : poslist) {

				boolean validRotate = pos.rotation != null;

				if (!validRotate) {
					continue;
				}

				// The angle is truncated by intValue and negated, so 30.7 becomes -30.
				Keyframe kf = new Keyframe(pos.pan, -pos.rotation.intValue());
				rotatekeyframe.addKeyframe(kf);

			}

		}
	}

	/**
	 * Builds audio cuts carrying volume and fade information. When crossFade is true, it also
	 * joins clips with audio transitions.
	 */
	private static final class FadeBuilder extends SegmentBuilder {
		final boolean crossFade;

		FadeBuilder(boolean crossFade) {
			this.crossFade = crossFade;
		}

		@Override
		final Cut createSegment(TimelineClip timeClip) {

			Clip clip = timeClip.clip;
			// Only video and flagged sources produce audio. Muted or silent video is dropped, but
			// a flagged clip is kept and given volume 0 when muted.
			if (!(clip instanceof MediaSource)) {
				return null;
			}
			MediaSource mediaSource = (MediaSource) clip;

			int mediaType = mediaSource.getType();
			boolean isMediaFlagged = MediaSource.MediaType.FLAGGED == mediaType;
			if (MediaSource.MediaType.VIDEO != mediaType && !isMediaFlagged) { // only video and flagged clips
				return null;
			}
			if ((timeClip.mute || timeClip.volume == 0.0f) && !isMediaFlagged)
				return null;

			// Video and flagged sources share the cache by path. The flag in FlaggedMeta.create is
			// fixed by the first clip that uses a given path.
			MetaData source = sourceCache.get(mediaSource.getPath());
			if (source == null) {
				source = FlaggedMeta.create(isMediaFlagged);
				source.setPath(mediaSource.getPath());
				sourceCache.put(mediaSource.getPath(), source);
			}

			Cut cut = new Cut();
			cut.setMedia(source);
			cut.setTimelineStart(timeClip.beginUs);
			cut.setTimelineEnd(timeClip.endUs);
			cut.setMediaStart(mediaSource.getInTimeUs());
			cut.setMediaEnd(mediaSource.getOutTimeUs());

			// set effect list
			{
				List<Effect> effectList = new ArrayList<Effect>();

				Effect effect = new Effect();
				effect.timelineStart = cut.getTimelineStart();
				effect.timelineEnd = cut.getTimelineEnd();
				// The fade-out start is the media out point minus the fade; for example, out at
				// 6000000 µs with a 1000000 µs fade-out starts the fade at 5000000 µs.
				effect.audioEffect = new ClipRange(
						timeClip.mute ? 0.0 : timeClip.volume,
						mediaSource.getInTimeUs(),
						timeClip.fadeInDurationUs,
						mediaSource.getOutTimeUs() - timeClip.fadeOutDurationUs,
						timeClip.fadeOutDurationUs);
				effectList.add(effect);

				cut.setEffects(effectList);
			}

			// create speed segments
			if (MediaSource.MediaType.VIDEO == mediaType) {
				// Flagged sources are not split. Video is split first so that trimFadeDurations
				// can rewrite the fades on the resulting children.
				applyTimeRanges(cut, timeClip, (MediaClip2) mediaSource);
				trimFadeDurations(cut, timeClip);
			}

			return cut;
		}

		/**
		 * Does nothing to a cut without children. When there are children, the fade-in goes only
		 * to the first child and the fade-out only to the last, each clamped to that child's
		 * length.
		 */
		private static void trimFadeDurations(Cut parent, TimelineClip timeClip) {
			long fadeInDurationUs = timeClip.fadeInDurationUs;
			long fadeOutDurationUs = timeClip.fadeOutDurationUs;
			boolean fadeInEnabled = fadeInDurationUs > 0;
			boolean fadeOutEnabled = fadeOutDurationUs > 0;
			if (!fadeInEnabled && !fadeOutEnabled)
				return;

			// Distribute the fade equally covering cross fade scenario
			List<Cut> cuts = parent.getChildren();
			// Each child uses the first effect that has an audio range; children without one are
			// left unchanged.
			for (int i = 0; i < cuts.size(); ++i) {
				Effect eff = null;

				Cut cut = cuts.get(i);
				List<Effect> timelineEffects = cut.getEffects();
				if (timelineEffects == null || timelineEffects.size() == 0) {
					continue;
				}

				ClipRange clipRange = null;
				for (int j = 0; j < timelineEffects.size(); ++j) {
					eff = timelineEffects.get(j);
					if (eff == null) {
						continue;
					}
					clipRange = eff.audioEffect;
					if (clipRange != null) {
						break;
					}
				}

				if (eff == null || clipRange == null) {
					continue;
				}
				long cutTimelineDuration = cut.getTimelineEnd() - cut.getTimelineStart();
				// Middle children get no fades. A single child that has both fades gives each one
				// min(average, half its length); for example, fades of 2 s and 1 s on a 2 s child
				// become 1 s each.
				long realFadeInDuration = fadeInEnabled && (i == 0) ? (fadeOutEnabled && (i == cuts.size() - 1) ? Math.min((fadeInDurationUs + fadeOutDurationUs) / 2, cutTimelineDuration / 2) : Math.min(fadeInDurationUs, cutTimelineDuration)) : 0;
				long realFadeOutDuration = fadeOutEnabled && (i == cuts.size() - 1) ? (fadeInEnabled && (i == 0) ? Math.min((fadeInDurationUs + fadeOutDurationUs) / 2, cutTimelineDuration / 2) : Math.min(fadeOutDurationUs, cutTimelineDuration)) : 0;

				// The fade lengths are timeline durations, so positionAt maps them into media
				// time. This keeps the fades correct on speed-changed children.
				long inTime = cut.computeTiming().positionAt(realFadeInDuration) - cut.getMediaStart();
				long outTime = cut.getMediaEnd() - cut.computeTiming().positionAt(cutTimelineDuration - realFadeOutDuration);
				eff.audioEffect = new ClipRange(clipRange.volume,
						cut.getMediaStart(),
						inTime,
						cut.getMediaEnd() - outTime,
						outTime);
			}
		}

		@Override
		final Transition createTransition(TimelineClip preTimeClip, TimelineClip curTimeClip) {
			// Without cross-fade there are no audio transitions. With it, the audio effect uses
			// the video transition's timing.
			if (!crossFade) {
				return null;
			}
			return transitionBetween(preTimeClip, curTimeClip, true);
		}
	}

	/**
	 * Each factory call returns a builder with its own empty sourceCache, so cached sources are
	 * shared only while one builder instance is reused.
	 */
	static SegmentBuilder newClipBuilder() {
		return new ClipBuilder();
	}

	static SegmentBuilder newKeyframeBuilder(int frameWidth, int frameHeight, boolean keepText) {
		return new KeyframeBuilder(frameWidth, frameHeight, keepText);
	}

	static SegmentBuilder newFadeBuilder(boolean crossFade) {
		return new FadeBuilder(crossFade);
	}

	abstract static class SegmentBuilder {
		abstract Cut createSegment(TimelineClip timeClip);

		/**
		 * Maps a file path to its MetaData, including reverse-video paths, for every clip this
		 * builder instance handles.
		 */
		HashMap<String, MetaData> sourceCache = new HashMap<String, MetaData>();

		/**
		 * Splits a cut into children cloned from the parent. Speed segments are taken in array
		 * order, sourceStart tracks the media position and timelineStart advances by each child's
		 * length. For example, with a clip from 0 to 10 s and a segment from 2 to 4 s played twice
		 * without speed change, the children are media 0–2, 2–4, 2–4 and 4–10 at timeline 0–2,
		 * 2–4, 4–6 and 6–12.
		 */
		final void applyTimeRanges(Cut parent, TimelineClip timeClip, MediaClip2 mediaClip) {
			SpeedSegment[] timeShifts = mediaClip.getTimeShifts();

			if (timeShifts.length == 0) {
				return;
			}

			long timelineStart = timeClip.beginUs;
			long sourceStart = mediaClip.inTimeUs;

			for (SpeedSegment speedSegment : timeShifts) {
				// normal segment before the speed segment
				if (sourceStart < speedSegment.inTimeUs) {
					// A clone failure leaves this child out without advancing timelineStart.
					try {
						Cut child = (Cut) parent.clone();
						child.setTimelineStart(timelineStart);
						child.setTimelineEnd(timelineStart + (speedSegment.inTimeUs - sourceStart));
						child.setMediaStart(sourceStart);
						child.setMediaEnd(speedSegment.inTimeUs);
						parent.addChild(child);

						timelineStart = child.getTimelineEnd();
					} catch (CloneNotSupportedException e) {}
				}
				// Media up to the segment's out point is now consumed, whatever its plays or
				// reverse settings.
				sourceStart = speedSegment.outTimeUs;

				// single play with speed change or reverse
				boolean needReverseAtBegin = (speedSegment.plays == 1 && (speedSegment.isSpeedChanged() || speedSegment.reverse));
				// A single play with a speed change or reverse is emitted here once. Setting
				// firstPlay to 1 then keeps the loop below from emitting it again.
				int firstPlay = needReverseAtBegin ? 1 : 0;

				if (needReverseAtBegin) {
					long reversedDuration = speedSegment.outTimeUs - speedSegment.inTimeUs;
					if (speedSegment.isSpeedChanged())
						reversedDuration = speedSegment.getSpeedAdjustedDuration();

					try {
						Cut child = (Cut) parent.clone();
						child.setTimelineStart(timelineStart);
						child.setTimelineEnd(timelineStart + reversedDuration);

						// The reversed file is addressed from 0 for the segment's length. Its
						// MetaData type follows the parent's media.
						if (speedSegment.reverse) {
							child.setMediaStart(0);
							child.setMediaEnd(speedSegment.outTimeUs - speedSegment.inTimeUs);
							String path = speedSegment.reverseVideoPath;

							MetaData source = sourceCache.get(path);
							if (source == null) {
								if (parent.getMedia() instanceof PlainTitle) {
									source = new PlainTitle(); // create a PlainTitle for reverse
								} else {
									source = FlaggedMeta.create(false);
								}
								source.setPath(path);
								sourceCache.put(path, source);
							}
							child.setMedia(source);
						} else {
							child.setMediaStart(speedSegment.inTimeUs);
							child.setMediaEnd(speedSegment.outTimeUs);
						}

						child.setFadeIn(speedSegment.easeIn);
						child.setFadeOut(speedSegment.easeOut);
						parent.addChild(child);
						timelineStart = child.getTimelineEnd();

					} catch (CloneNotSupportedException e) {}
				}

				// segment with speedup or replay
				for (int playIndex = firstPlay; playIndex < speedSegment.plays; ++playIndex) {
					try {
						// Ease and speed-adjusted duration apply only to the first play, or to the
						// last play when speedAtLast is set; other plays run at source length.
						boolean isFadeInNeedApply = speedSegment.isSpeedChanged() && !speedSegment.speedAtLast && playIndex == firstPlay;
						boolean isFadeOutNeedApply = speedSegment.isSpeedChanged() && speedSegment.speedAtLast && (playIndex + 1) == speedSegment.plays;
						long duration = speedSegment.outTimeUs - speedSegment.inTimeUs;
						if (isFadeInNeedApply || isFadeOutNeedApply)
							duration = speedSegment.getSpeedAdjustedDuration();

						Cut child = (Cut) parent.clone();
						child.setTimelineStart(timelineStart);
						child.setTimelineEnd(timelineStart + duration);
						child.setMediaStart(speedSegment.inTimeUs);
						child.setMediaEnd(speedSegment.outTimeUs);

						if (isFadeInNeedApply || isFadeOutNeedApply) {
							child.setFadeIn(speedSegment.easeIn);
							child.setFadeOut(speedSegment.easeOut);
						}
						parent.addChild(child);

						timelineStart = child.getTimelineEnd();

						// replay with reverse
						if (speedSegment.replayWithReverse &&
								playIndex + 1 != speedSegment.plays) {
							// A reversed copy is inserted between plays but not after the last
							// one, so 3 plays give forward, reverse, forward, reverse, forward.
							child = (Cut) parent.clone();
							child.setTimelineStart(timelineStart);
							child.setTimelineEnd(timelineStart + (speedSegment.outTimeUs - speedSegment.inTimeUs));
							child.setMediaStart(0);
							child.setMediaEnd(speedSegment.outTimeUs - speedSegment.inTimeUs);

							String path = speedSegment.reverseVideoPath;

							MetaData source = sourceCache.get(path);
							if (source == null) {
								if (parent.getMedia() instanceof PlainTitle) {
									source = new PlainTitle(); // create a PlainTitle for reverse
								} else
									source = FlaggedMeta.create(false);
								source.setPath(path);
								sourceCache.put(path, source);
							}
							child.setMedia(source);

							parent.addChild(child);
							timelineStart = child.getTimelineEnd();
						}
					} catch (CloneNotSupportedException e) {}
				}
			}

			// the last segment (without speedup)
			if (sourceStart < mediaClip.outTimeUs) {
				// The part after the last speed segment plays at normal speed up to the clip's out
				// point.
				try {
					Cut child = (Cut) parent.clone();
					child.setTimelineStart(timelineStart);
					child.setTimelineEnd(timelineStart + (mediaClip.outTimeUs - sourceStart));
					child.setMediaStart(sourceStart);
					child.setMediaEnd(mediaClip.outTimeUs);
					parent.addChild(child);
				} catch (CloneNotSupportedException e) {}
			}
		}

		/**
		 * KeyframeBuilder keeps this default, so overlay layers never get transitions.
		 */
		Transition createTransition(TimelineClip prevTimeClip, TimelineClip curTimeClip) {
			return null;
		}

		/**
		 * Returns null when both clips are null or the relevant transition is missing. Clips are
		 * cast to MediaClip2, and a joining transition uses only the previous clip's
		 * out-transition.
		 */
		static Transition transitionBetween(TimelineClip prevTimeClip, TimelineClip curTimeClip, boolean isAudio) {
			Transition transition = null;
			if (null != prevTimeClip || null != curTimeClip) {
				if (prevTimeClip == null) {
					MediaClip2 mediaClip = (MediaClip2) curTimeClip.clip;
					com.valmedex.actionvideo.timeline.Transition inTr = mediaClip.inTransition;

					if (inTr != null) {
						transition = new Transition();
						// Audio transitions take the effect from audioTransition (none when the clip has no audio
						// transition) but keep the timing of the video in- or out-transition.
						if (isAudio) {
							transition.effect = mediaClip.audioTransition == null ? null : mediaClip.audioTransition.effect;
						} else {
							transition.effect = inTr.effect;
						}

						// The transition is centred on the clip start; for example, a start at 0
						// with a 1 s transition spans -0.5 s to 0.5 s.
						transition.startTime = curTimeClip.beginUs - inTr.durationUs / 2;
						transition.endTime = curTimeClip.beginUs + inTr.durationUs / 2;
					}

				} else if (curTimeClip == null) {
					MediaClip2 mediaClip = (MediaClip2) prevTimeClip.clip;
					com.valmedex.actionvideo.timeline.Transition outTr = mediaClip.outTransition;

					if (outTr != null) {
						transition = new Transition();
						if (isAudio) {
							transition.effect = mediaClip.audioTransition == null ? null : mediaClip.audioTransition.effect;
						} else {
							transition.effect = outTr.effect;
						}
						// The transition is centred on the previous clip's end in the same way.
						transition.startTime = prevTimeClip.endUs - outTr.durationUs / 2;
						transition.endTime = prevTimeClip.endUs + outTr.durationUs / 2;
					}

				} else {
					MediaClip2 mediaClip = (MediaClip2) prevTimeClip.clip;
					com.valmedex.actionvideo.timeline.Transition outTr = mediaClip.outTransition;
					if (outTr != null) {
						transition = new Transition();

						if (isAudio) {
							transition.effect = mediaClip.audioTransition == null ? null : mediaClip.audioTransition.effect;
						} else {
							transition.effect = outTr.effect;
						}

						// For example, a previous clip ending at 5 s and a current clip starting
						// at 5 s with a 1 s transition span 4.5 s to 5.5 s.
						transition.startTime = curTimeClip.beginUs - outTr.durationUs / 2;
						transition.endTime = prevTimeClip.endUs + outTr.durationUs / 2;
					}
				}
			}
			return transition;
		}

		/**
		 * Only the background color is set on a fresh canvas, replacing any canvas the source had.
		 */
		static void setMediaSource(ImageMeta source, BackgroundColor color) {
			CanvasSpec canvas = new CanvasSpec();
			canvas.backgroundColor = color.color;
			source.canvas = canvas;
		}

		/**
		 * Only the exact values 90, 180 and 270 are matched, so callers normalise the angle into
		 * 0..359 first.
		 */
		static void setRotation(MetaData source, int orientation) {
			MetaData.Orientation orientEnum = MetaData.Orientation.ORIENTATION_0;
			if (orientation == 90) {
				orientEnum = MetaData.Orientation.ORIENTATION_90;
			} else if (orientation == 180) {
				orientEnum = MetaData.Orientation.ORIENTATION_180;
			} else if (orientation == 270) {
				orientEnum = MetaData.Orientation.ORIENTATION_270;
			}
			source.setOrientation(orientEnum);
		}
	}
}
