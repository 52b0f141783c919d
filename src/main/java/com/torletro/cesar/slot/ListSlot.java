/*
 * Wraps a FrameLoader built from one or more frame paths and forwards frame requests and teardown
 * to it. A single path becomes a one-element list with a default frame duration.
 */
package com.torletro.cesar.slot;

import com.torletro.cesar.codec.FrameLoader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class ListSlot implements Slot {
	public final FrameLoader sequence;

	public FrameListener listener;

	public ListSlot(String frameUri, int maxSize) {
		this(Collections.singletonList(frameUri), maxSize);
	}

	private ListSlot(List<String> pathList, int maxSize) {
		// 100 * 1000 = 100000 is the frame duration used when none is given.
		this(pathList, maxSize, (long)100 * 1000);
	}

	public ListSlot(List<String> pathList, int maxSize, long frameDuration) {

		// A maxSize of zero or less falls back to 1920 before it reaches the loader.
		maxSize = maxSize > 0 ? maxSize : 1920;
		this.sequence = new FrameLoader(
				pathList, maxSize, frameDuration
		);
	}

	public final void release() {
		this.sequence.cancel();
		this.sequence.release();
		this.listener = null;
	}

	public final boolean nextFrame() {
		this.sequence.requestFrame(0);
		// Returns false whatever requestFrame does.
		return false;
	}

	public final Callable<Boolean> asCallable() {
		return new Callable<Boolean>() {
			@Override
			public final Boolean call() {
				return nextFrame();
			}
		};
	}
}
