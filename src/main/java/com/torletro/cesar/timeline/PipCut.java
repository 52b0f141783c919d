/*
 * A cut with one extra blending effect, null by default, which its debug string includes.
 */
package com.torletro.cesar.timeline;

public final class PipCut extends Cut {
    public Effect blendingEffect = null;

    @Override
	public final String toString() {
		return "[CutPInP " + this.hashCode() +
				", mMedia=" + (this.media != null ? this.media.getPath() : null) +
				", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd +
				", MediaTime " + this.mediaStart + " ~ " + this.mediaEnd +
                ", BlendingEffect " + this.blendingEffect +
                "]";
	}
}
