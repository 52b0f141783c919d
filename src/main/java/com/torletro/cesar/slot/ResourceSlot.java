/*
 * Loads an app drawable, named by a path string, into a bitmap, shrinks it by a power-of-two
 * sample size based on maxSize, and passes it to a listener on each frame request. The resource id
 * is resolved once in the constructor. Decoding happens in nextFrame and runs again only when the
 * bitmap is missing or recycled.
 */
package com.torletro.cesar.slot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public final class ResourceSlot implements Slot {
	public FrameListener listener;
	private Bitmap bitmap;
	private BitmapFactory.Options options;
	/**
	 * Resources are held weakly, so get() can return null once they have been collected.
	 */
	private final WeakReference<Resources> resources;
	private int resourceId;
	private int maxSize;

	public ResourceSlot(Context context, String pathLog, int maxSize) {
		this.options = new BitmapFactory.Options();
		this.resources = new WeakReference<Resources>(context.getResources());
		// The first 11 characters are skipped as a prefix, and the rest is looked up as a drawable
		// name in this package. A shorter string throws, and getIdentifier returns 0 for an
		// unknown name.
		String key = pathLog.substring(11);
		this.resourceId = context.getResources().getIdentifier(
				key, "drawable", context.getPackageName()
		);
		this.maxSize = maxSize;
		this.maxSize = (this.maxSize > 0) ? this.maxSize : 1920;
	}

	public final void release() {
		if (this.options != null) {
			// mCancel asks a decode still running with these options to stop.
			this.options.mCancel = true;
		}
		this.options = null;

		if (this.bitmap != null) {
			if (!this.bitmap.isRecycled()) {
				this.bitmap.recycle();
			}
			this.bitmap = null;
		}
		this.listener = null;
	}

	public final boolean nextFrame() {
		if ((this.bitmap == null) || this.bitmap.isRecycled()) {
			// This first pass fills only outWidth and outHeight and does not allocate pixels.
			this.options.inJustDecodeBounds = true;

			BitmapFactory.decodeResource(
					this.resources.get(), this.resourceId, this.options
			);
			// The longer side divided by maxSize picks the sample size. Example: 4000x3000 with
			// maxSize 1920 gives about 2.08, so inSampleSize is 4. A ratio of 1.0 or less keeps
			// the current value.
			double ratio =
					((double)Math.max(this.options.outWidth, this.options.outHeight)) / this.maxSize;

			if (ratio > 4.0) {
				this.options.inSampleSize = 8;
			} else if (ratio > 2.0) {
				this.options.inSampleSize = 4;
			} else if (ratio > 1.0) {
				this.options.inSampleSize = 2;
			}

			this.options.inJustDecodeBounds = false;
			this.options.inDither = true;

			this.bitmap = BitmapFactory.decodeResource(
					this.resources.get(), this.resourceId, this.options
			);

			this.notifyListener();
		} else {
			this.notifyListener();
		}
		return true;
	}

	public final Callable<Boolean> asCallable() {
		return new Callable<Boolean>() {
			@Override
			public final Boolean call() {
				return nextFrame();
			}
		};
	}

	private void notifyListener() {
		// Skips notification when decoding produced no bitmap.
		if ((this.listener == null) || (this.bitmap == null)) {
			return;
		}
		this.listener.onFrame(
				this.bitmap, this.bitmap.getWidth(), this.bitmap.getHeight()
		);
	}
}
