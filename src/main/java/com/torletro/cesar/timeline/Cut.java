/*
 * Models one clip on a timeline: its media, its span on the timeline and within the media, fades,
 * rotation and flip, effects, an optional moving region of interest, and parent and child cuts.
 * computeTiming works out, once, how fast media time must run against timeline time for the media
 * span to fill the timeline span, with speed ramps during fades, and caches the result; prepare
 * just triggers it. Cloning deep-copies the effects and region of interest, but shares the media,
 * parent, children list and cached timing.
 */
package com.torletro.cesar.timeline;

import android.graphics.RectF;

import com.torletro.cesar.imaging.TransitionTiming;

import java.util.ArrayList;
import java.util.List;

public class Cut implements Cloneable {
	private static final String TAG = Cut.class.getSimpleName();

	protected MetaData media;
	protected List<Effect> effects;

    protected long timelineStart;
	protected long timelineEnd;

	protected long mediaStart = -1;
	protected long mediaEnd = -1;

	protected boolean looped;

	protected boolean fadeIn = false;
	protected boolean fadeOut = false;

	protected boolean enabled = false;
	protected int flipType = 0; // to control flip

	// Cut hierarchy
	protected Cut parent;
	protected final List<Cut> children = new ArrayList<Cut>();

	protected TransitionTiming timing = null;

	/**
	 * Each code packs the flip type into its ones digit, so 92 means 90 degrees with flip type 2.
	 */
	public enum UserRotation {
		USER_ROTATION_0(0),
		USER_ROTATION_90(90),
		USER_ROTATION_180(180),
		USER_ROTATION_270(270),

		USER_ROTATION_H_FLIP_0(2),
		USER_ROTATION_H_FLIP_90(92),
		USER_ROTATION_H_FLIP_180(182),
		USER_ROTATION_H_FLIP_270(272);

		UserRotation(int degreeEncoded) {
			this.degreeEncoded = degreeEncoded;
			// Example: 182 % 10 = 2 gives the flip type, and 182 - 2 = 180 gives the degree.
			this.flipType = degreeEncoded % 10;
			this.degree = degreeEncoded - flipType;
		}

		private final int degreeEncoded;
		public final int degree;
		public final int flipType;

		/**
		 * Any code not listed falls back to no rotation and no flip.
		 */
		public static UserRotation fromEncoded(int degree) {
			UserRotation rotation;
			switch (degree) {
			case 0:
				rotation = USER_ROTATION_0;
				break;
			case 90:
				rotation = USER_ROTATION_90;
				break;
			case 180:
				rotation = USER_ROTATION_180;
				break;
			case 270:
				rotation = USER_ROTATION_270;
				break;
			case 2:
				rotation = USER_ROTATION_H_FLIP_0;
				break;
			case 92:
				rotation = USER_ROTATION_H_FLIP_90;
				break;
			case 182:
				rotation = USER_ROTATION_H_FLIP_180;
				break;
			case 272:
				rotation = USER_ROTATION_H_FLIP_270;
				break;
			default:
				rotation = USER_ROTATION_0;
				break;
			}
			return rotation;
		}

		@Override
		public final String toString() {
			return "{degreeEncoded:" + this.degreeEncoded + ",degree:" + degree + ",flipType:" + flipType + "}";
		}
	}
	public UserRotation userRotation = UserRotation.USER_ROTATION_0;

	/**
	 * If not null, apply in-time Region of Interest effect
	 */
	protected RoiEffect roi = null;

	public final MetaData getMedia() {
		return media;
	}
    public final void setMedia(MetaData media) {
		this.media = media;
	}

    public final List<Effect> getEffects() {
		return effects;
	}
    public final void setEffects(List<Effect> effects) {
		this.effects = effects;
	}

    public final long getTimelineStart() {
		return timelineStart;
	}
	public final void setTimelineStart(long start) {
		// Negative starts are clamped to 0; the end is stored as given.
		timelineStart = Math.max(start, 0);
	}

    public final long getTimelineEnd() {
		return timelineEnd;
	}
	public final void setTimelineEnd(long timelineEnd) {
		this.timelineEnd = timelineEnd;
	}

    public final long getMediaStart() {
		return mediaStart;
	}
	public final void setMediaStart(long resourceStart) {
		mediaStart = resourceStart;
	}

    public final long getMediaEnd() {
		return mediaEnd;
	}
	public final void setMediaEnd(long resourceEnd) {
		mediaEnd = resourceEnd;
	}

    public final boolean isFadeIn() { return fadeIn; }
    public final void setFadeIn(boolean fadeIn) { this.fadeIn = fadeIn; }

    public final boolean isFadeOut() { return fadeOut; }
    public final void setFadeOut(boolean fadeOut) { this.fadeOut = fadeOut; }

    public final void setParent(Cut parent) {
		this.parent = parent;
	}

    public final void addChild(Cut cut) {
		this.children.add(cut);
	}

    public final List<Cut> getChildren() {
		return this.children;
	}

    public final boolean isEnabled() {
		return this.enabled;
	}

    public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final int getFlipType() {
		return flipType;
	}

	public final void setFlipType(int flipType) {
		// Values outside 0 to 9 are ignored and the previous flip type is kept.
		if (flipType <= 9 && flipType >= 0) {
			this.flipType = flipType;
		}
	}

	public final boolean isLooped() { return looped; }
	public final void setLooped(boolean looped) { this.looped = looped; }

	// Taken over by a virtual cut from its source cut (SegmentBuilder.createVirtualCut).
	protected Object displayAttributes, audioAttributes, colorAttributes, playbackAttributes, renderAttributes;
	public Object options;
	protected Interpolation interpolation;

	public final Object getDisplayAttributes() { return displayAttributes; }
	public final void setDisplayAttributes(Object attributes) { this.displayAttributes = attributes; }

	public final Object getAudioAttributes() { return audioAttributes; }
	public final void setAudioAttributes(Object attributes) { this.audioAttributes = attributes; }

	public final Object getColorAttributes() { return colorAttributes; }
	public final void setColorAttributes(Object attributes) { this.colorAttributes = attributes; }

	public final Object getPlaybackAttributes() { return playbackAttributes; }
	public final void setPlaybackAttributes(Object attributes) { this.playbackAttributes = attributes; }

	public final Object getRenderAttributes() { return renderAttributes; }
	public final void setRenderAttributes(Object attributes) { this.renderAttributes = attributes; }

	public final Interpolation getInterpolation() { return interpolation; }
	public final void setInterpolation(Interpolation interpolation) { this.interpolation = interpolation; }

	/**
	 * A value that goes from startValue to endValue over the cut.
	 */
	public static final class Interpolation {
		public final float startValue;
		public final float endValue;

		public Interpolation(float startValue, float endValue) {
			this.startValue = startValue;
			this.endValue = endValue;
		}
	}

	public final void releaseMedia() {
		if (media != null) {
			media.reset();
		}
	}

	@Override
	public String toString() {
		return "[Cut " + this.hashCode() +
				", mMedia=" + (this.media != null ? this.media.getPath() : null) +
				", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd +
				", MediaTime " + this.mediaStart + " ~ " + this.mediaEnd +
				"]";
	}

	/**
	 * @return the same-media cut to the parent if valid and available, otherwise,
	 * return the cut itself.
	 */
	public final Cut getParentOfSameMedia() {
		Cut result;
		// Media is compared by reference, so a parent with an equal but separate MetaData does not
		// match.
		if (this.parent != null && this.media == this.parent.media) {
			result = this.parent;
		} else {
			result = this;
		}
		return result;
	}

	/**
	 * Sets up the cut's timing before its audio is mixed.
	 */
	public final void prepare() {
		computeTiming();
	}

	/**
	 * Compute and cache the cut's transition timing for later use.
	 * @return transition timing object with parameters that all valid transitions involved.
	 */
	public final TransitionTiming computeTiming() {
		// The result is computed only on the first call. Later changes to times or fades do not
		// reach the cached timing.
		if (this.timing == null) {
			this.timing = new TransitionTiming(this.mediaStart, this.mediaEnd, this.fadeIn, this.fadeOut);
			TransitionTiming timing = this.timing;
			long timelineDuration = this.timelineEnd - this.timelineStart;
			long mediaDuration = timing.end - timing.start;
			// Each enabled fade gets a fixed ramp of 1000000 timeline units, and the remaining
			// timeline runs at a constant speed.
			timing.easeInLength = timing.fadeIn ? 1000000L : 0L;
			timing.easeOutLength = timing.fadeOut ? 1000000L : 0L;
			timing.linearLength = timelineDuration - timing.easeInLength - timing.easeOutLength;
			if (timing.linearLength >= 0L) {
				// The ramps count as trapezoids, so media = base*linear + (start+base)/2*easeIn +
				// (end+base)/2*easeOut, solved for base. Example: timeline 4000000 with both
				// fades, media 6000000 and both ramp speeds 0 gives linear 2000000 and base
				// 6000000/3000000 = 2.0.
				timing.baseSpeed = (mediaDuration - (timing.startSpeed * timing.easeInLength
						+ timing.endSpeed * timing.easeOutLength) / 2.0)
						/ (timing.linearLength + (timing.easeInLength + timing.easeOutLength) / 2.0);
			} else {
				// Ramps longer than the cut leave no constant part, and -1 forces the fallback
				// below.
				timing.baseSpeed = -1.0;
			}

			// Media time consumed while the speed ramps during the fades
			long fadeInMediaDuration = 0L;
			long fadeOutMediaDuration = 0L;
			if (timing.fadeIn) {
				fadeInMediaDuration = (long) ((timing.startSpeed + timing.baseSpeed) * timing.easeInLength / 2.0);
			}
			if (timing.fadeOut) {
				fadeOutMediaDuration = (long) ((timing.endSpeed + timing.baseSpeed) * timing.easeOutLength / 2.0);
			}
			// A ramp that would use more than half of the media also forces the fallback.
			if (2L * fadeInMediaDuration > mediaDuration) {
				timing.baseSpeed = -1.0;
			} else if (2L * fadeOutMediaDuration > mediaDuration) {
				timing.baseSpeed = -1.0;
			}

			// Fall back to solving the quadratic for the speed
			if (!(timing.baseSpeed > 0.0)) {
				double quadA = 0.0;
				double quadB = 0.0;
				double quadC = 0.0;
				if (timing.fadeIn && timing.fadeOut) {
					quadA = timelineDuration;
					quadB = (timing.startSpeed + timing.endSpeed) * quadA - 2L * mediaDuration;
					quadC = timing.startSpeed * quadA * timing.endSpeed
							- mediaDuration * (timing.startSpeed + timing.endSpeed);
				} else if (timing.fadeIn) {
					quadA = 2L * timelineDuration;
					quadB = timelineDuration * timing.startSpeed * 2.0 - 3L * mediaDuration;
					quadC = -timing.startSpeed * mediaDuration;
				} else if (timing.fadeOut) {
					quadA = 2L * timelineDuration;
					quadB = timelineDuration * timing.endSpeed * 2.0 - 3L * mediaDuration;
					quadC = -timing.endSpeed * mediaDuration;
				}
				// The larger root is preferred, and the smaller one is used only if the larger is
				// negative. Example: fade-in only, timeline 500000, media 1000000 and startSpeed 0
				// give A=1000000, B=-3000000, C=0 and a root of 3.0. With no fades all
				// coefficients stay 0, so the discriminant is 0 and the speed becomes -1.
				double discriminant = quadB * quadB - quadC * (4.0 * quadA);
				if (discriminant > 0.0) {
					double sqrt = Math.sqrt(discriminant);
					double root = (-quadB + sqrt) / (2.0 * quadA);
					if (root >= 0.0) {
						timing.baseSpeed = root;
					} else {
						timing.baseSpeed = (-quadB - sqrt) / (2.0 * quadA);
					}
				} else {
					timing.baseSpeed = -1.0;
				}
			}

			if (timing.baseSpeed > 0.0) {
				timing.recalculate();
			} else {
				// Last resort: both fades are dropped and the cut runs at a constant
				// media-to-timeline speed, so 6000000 over 4000000 gives 1.5. The double cast
				// avoids integer division.
				timing.fadeIn = false;
				timing.fadeOut = false;
				timing.baseSpeed = (double) mediaDuration / timelineDuration;
				timing.recalculate();
			}
		}
		return this.timing;
	}

	public final RoiEffect getRoi() {
		return this.roi;
	}
	public final void setRoi(RoiEffect roi) {
		try {
			// Stores a deep copy so that later edits to the caller's object do not affect this
			// cut. If cloning fails, the error is only printed and the previous roi stays.
			this.roi = (roi != null) ? (RoiEffect)roi.clone() : null;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy shares the media, parent, children list and cached timing, but gets its own
		// effect copies and its own roi.
		Cut copy = (Cut)super.clone();

		if (effects != null) {
			copy.effects = new ArrayList<Effect>(effects.size());
			for (Effect effect : effects) {
				copy.effects.add(effect.copy());
			}
		}

		if (this.roi != null) {
			copy.roi = (RoiEffect)this.roi.clone();
		}
		return copy;
	}

	public static final class RoiEffect implements Cloneable {
		public RoiEffect(Roi begin, Roi end) {
			this.begin = begin;
			this.end = end;
		}

		public Roi begin;
		public Roi end;

		@Override
		public final Object clone() throws CloneNotSupportedException {
			RoiEffect copy = (RoiEffect)super.clone();
			copy.begin = (this.begin != null) ? (Roi)this.begin.clone() : null;
			copy.end = (this.end != null) ? (Roi)this.end.clone() : null;
			return copy;
		}

		@Override
		public final String toString() {
			return "[ROIEffect " + this.hashCode() + ", begin: " + this.begin + ", end: " + this.end + "]";
		}

		public static final class Roi implements Cloneable {
			public Roi(float left, float top, float right, float bottom) {
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}

			public Roi(RectF rect) {
				this.left = rect.left;
				this.top = rect.top;
				this.right = rect.right;
				this.bottom = rect.bottom;
			}

			public float left = 0;
			public float top = 0;
			public float right = 1;
			public float bottom = 1;

			@Override
			public final Object clone() throws CloneNotSupportedException {
				return super.clone();
			}

			public final RectF toRectF() {
				return new RectF(this.left, this.top, this.right, this.bottom);
			}

			@Override
			public final String toString() {
				return "[ROI " + this.hashCode() + ", (" + this.left + ", " + this.top + ") (" + this.right + ", " + this.bottom + ")]";
			}
		}
	}
}
