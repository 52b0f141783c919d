/*
 * Binds a slot to the particle decoder held by a template and tears that decoder down on release.
 * Release frees every emitter and particle group, clears the pending image queue under its lock
 * and wakes waiting threads, and flags cancel and stop. It then waits on the decode lock for the
 * decoding thread before resetting the time fields. nextFrame only logs and returns true.
 */
package com.torletro.cesar.slot;

import android.util.Log;

import com.torletro.cesar.particle.ParticleSystem2;
import com.torletro.cesar.timeline.TemplateLoader;

import java.util.concurrent.Callable;

public class MediaSlot implements Slot {
    private static final String TAG = MediaSlot.class.getSimpleName();

    public ParticleSystem2 decoder = null;

    public MediaSlot(TemplateLoader template, long offset) {
        decoder = template.context;
        // The offset is divided by 1000, so 5000000 becomes 5000.
        decoder.durationMs = offset / 1000L;
    }

    public final Callable<Boolean> asCallable() {
		return new Callable<Boolean>() {
			@Override
			public final Boolean call() {
				return nextFrame();
			}
		};
	}

	public final void release() {
        ParticleSystem2 decoder = this.decoder;
        for (int i = 0, size = decoder.emitters.size(); i < size; i++) {
            decoder.emitters.get(i).release();
        }
        for (int i = 0, size = decoder.particleGroups.size(); i < size; i++) {
            decoder.particleGroups.get(i).release();
        }
        synchronized (decoder.pendingLock) {
            if (decoder.pendingImages != null) {
                decoder.pendingImages.clear();
                decoder.pendingImages = null;
            } else {
                decoder.logError("releaseResource, null mWaitingResourceQueue", new Object[0]);
            }
            // Wakes any thread waiting on pendingLock so that it sees the queue is gone.
            decoder.pendingLock.notifyAll();
        }
        decoder.decodeOptions.mCancel = true;
        decoder.stopRequested = true;
        // Wait for the decoding thread to stop, giving up after one timeout.
        synchronized (decoder.decodeLock) {
            // The loop ends when there is no thread or decoding has cleared. If decoding is still
            // set after one timed wait, it logs and stops waiting, so release blocks for at most
            // one maxWaitMillis wait.
            while (decoder.decodeThread != null && decoder.decoding) {
                try {
                    decoder.decodeLock.wait(ParticleSystem2.maxWaitMillis);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (decoder.decoding) {
                    decoder.logError("release, waiting for DecodingThread time out", new Object[0]);
                    break;
                }
            }
        }
        decoder.lastTime = -1L;
        decoder.baseTime = -1L;
        // After this, release() and SlotManager.startDecoding cannot be used on this slot again,
        // since both read decoder.
        this.decoder = null;
	}

	public final boolean nextFrame() {
		Log.e("MediaSlotParticle", "nextSample()");
		return true;
	}
}
