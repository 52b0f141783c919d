/*
 * A cut that also records a frame time, starting at 0, and adds it to its debug string.
 */
package com.torletro.cesar.timeline;

public final class VirtualCut extends Cut {
	public long frameTime = 0L;

	@Override
	public final String toString() {
		return "[CutVirtual " + this.hashCode() +
				", mMedia=" + (this.media != null ? this.media.getPath() : null) +
				", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd +
				", MediaTime " + this.mediaStart + " ~ " + this.mediaEnd +
				", FrameTime " + this.frameTime +
				"]";
	}
}
