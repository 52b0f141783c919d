package com.torletro.cesar.timeline;

import com.torletro.cesar.timing.ClipRange;

public final class Effect {

	public long timelineStart;

	public long timelineEnd;

	public com.torletro.cesar.effects.Effect videoEffect;

	public ClipRange audioEffect;

	/**
	 * Times are copied and videoEffect is copied with its own copy(). audioEffect is rebuilt from
	 * its volume and fades, and null parts stay null.
	 */
	public final Effect copy() {
		Effect copy = new Effect();
		copy.timelineStart = timelineStart;
		copy.timelineEnd = timelineEnd;
		if (this.videoEffect != null) {
			copy.videoEffect = this.videoEffect.copy();
		}
		if (this.audioEffect != null) {
			copy.audioEffect = new ClipRange(
					this.audioEffect.volume,
					this.audioEffect.fadeIn,
					this.audioEffect.fadeOut);
		}
		return copy;
	}

	@Override
	public final String toString() {
		// When an audio effect is present, toString shows only it and never the video effect.
		return this.audioEffect != null ?
				"[Effect " + this.hashCode() + ", audioEffect" +
						", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd + "]" :
				"[Effect " + this.hashCode() + ", " + (this.videoEffect != null ? this.videoEffect.resourceName : "No Effect") +
						", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd + "]";
	}
}
