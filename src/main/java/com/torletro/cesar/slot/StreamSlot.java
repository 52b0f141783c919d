/*
 * Wraps a MediaTrackDecoder opened on a uri, a time range and one sample type, and advances it one
 * sample per frame request. It keeps a shared cancel flag that SlotManager.runStream passes to the
 * decoder when streaming starts.
 */
package com.torletro.cesar.slot;

import com.torletro.cesar.codec.MediaTrackDecoder;
import com.torletro.cesar.codec.SampleTypes;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamSlot implements Slot {
	public MediaTrackDecoder stream;
	AtomicBoolean cancelled;

	public StreamSlot(String internalUri, long startTime, long endTime,
			SampleTypes.SampleType type, AtomicBoolean cancelled, boolean log) throws IOException {
		// The speed defaults to 1.
		this(internalUri, startTime, endTime, type, cancelled, log, 1);
	}

	public StreamSlot(String internalUri, long startTime, long endTime,
			SampleTypes.SampleType type, AtomicBoolean cancelled, boolean log, double speed) throws IOException {
		this.stream = new MediaTrackDecoder(
				internalUri, startTime, endTime, type, log, speed
		);
		this.cancelled = cancelled;
	}
	
	public final boolean nextFrame() throws IOException {
		return (this.stream.advance());
	}

	public final Callable<Boolean> asCallable() {
		return new Callable<Boolean>() {
			@Override
			public final Boolean call() throws IOException {
				// Calls advance directly, which gives the same result as nextFrame.
				return stream.advance();
			}
		};
	}
	
	public final void release() {
		this.stream.release();
	}
}
