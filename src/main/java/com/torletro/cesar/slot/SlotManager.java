/*
 * Keeps slots in a map keyed by int id and owns a thread pool with no core threads and a direct
 * handoff queue. Idle threads end after 60 seconds, and rejected tasks are dropped silently.
 * Stream slots start by handing a sink to their decoder. Media slots start by spawning a decoding
 * thread, then starting the emitter modifiers, then the decoder. Removal and shutdown release each
 * slot before dropping it, and shutdown then stops the pool.
 */
package com.torletro.cesar.slot;

import android.content.Context;
import android.util.SparseArray;

import com.torletro.cesar.codec.SampleSink;
import com.torletro.cesar.particle.ParticleSystem2;
import com.torletro.cesar.imaging.PausableThreadPoolExecutor;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SlotManager {
	public final Context context;
	public final SparseArray<Slot> slots;
	public final PausableThreadPoolExecutor executor;

	/**
	 * The counter is static and atomic, so one sequence starting at 1 is shared by every instance
	 * and thread.
	 */
	public static final AtomicInteger nextSlotId = new AtomicInteger(1);

	public SlotManager(Context context) {
		this.context = context;
		this.slots = new SparseArray<Slot>();
		this.executor = new PausableThreadPoolExecutor(
				0,
				Integer.MAX_VALUE,
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()
		);
		this.executor.setRejectedExecutionHandler(
				new ThreadPoolExecutor.DiscardPolicy()
		);
	}

	public final synchronized void shutdown() {
		this.clearSlots();
		this.executor.shutdownNow();
	}

	public final void runStream(int slotId, SampleSink sink, Runnable readRequest)
			throws IOException {
		final Slot slot = this.slots.get(slotId);
		// An id with no slot fails here as well, because get returns null and null is not an
		// instance.
		if (!(slot instanceof StreamSlot)) {
			throw new InvalidParameterException(
					"The specified slotID is not a stream slot.");
		}
		final StreamSlot stream = (StreamSlot)slot;
		// The slot's own cancel flag is passed to the decoder, so a flag set elsewhere reaches the
		// running stream.
		stream.stream.start(sink, stream.cancelled, readRequest);
	}

	public final void startDecoding(int slotId) {
		final Slot slot = this.slots.get(slotId);
		if (!(slot instanceof MediaSlot)) {
			throw new InvalidParameterException(
					"The specified slotID is not a stream slot.");
		}
		final MediaSlot stream = (MediaSlot)slot;
		final ParticleSystem2 decoder = stream.decoder;
		// The decoding thread starts before the modifiers and decoder.start(). MediaSlot.release
		// later waits on decodeLock for this thread.
		decoder.decodeThread = new Thread(new ParticleSystem2.DecodingRunnable(decoder));
		decoder.decodeThread.start();
		for (int i = 0, size = decoder.emitters.size(); i < size; i++) {
			decoder.emitters.get(i).startModifiers();
		}
		decoder.start();
	}

	public final synchronized void removeSlot(int slotId) {
		Slot slot = this.slots.get(slotId);
		if (slot != null) {
			slot.release();
			this.slots.delete(slotId);
		}
	}

	private synchronized void clearSlots() {
		// Each slot is released before the map is cleared, and null entries are skipped.
		for (int i = 0, size = this.slots.size(); i < size; i++) {
			Slot slot = this.slots.valueAt(i);
			if (slot != null) {
				slot.release();
			}
		}
		this.slots.clear();
	}
}
