/*
 * Builds a solid frame filled with the canvas background color at four times the canvas size,
 * limited in width to maxSize. The bitmap is created on the first frame request and rebuilt only
 * if it is missing or recycled. Each request passes the same bitmap to the listener.
 */
package com.torletro.cesar.slot;

import android.graphics.Bitmap;

import com.torletro.cesar.timeline.CanvasSpec;

import java.util.concurrent.Callable;

public final class ColorSlot implements Slot {
	public FrameListener listener;
	private CanvasSpec canvas;
	private Bitmap bitmap;
	private int canvasWidth = 16, canvasHeight = 9;
	private int bitmapWidth, bitmapHeight;
	private int maxSize;

	public ColorSlot(CanvasSpec canvas, int maxSize) {
		this.canvas = canvas;
		this.maxSize = maxSize;
		// A maxSize of zero or less falls back to 1920.
		this.maxSize = (this.maxSize > 0) ? this.maxSize
				: 1920;

		canvasWidth = canvas.width;
		canvasHeight = canvas.height;

		// Upscale by 4, clamped to maxSize while keeping the aspect ratio.
		bitmapWidth = canvasWidth * 4;
		bitmapHeight = canvasHeight * 4;

		// Only the width is checked against the limit, and the height follows the canvas ratio.
		// Example: a 1920x1080 canvas gives 7680x4320, which becomes 1920 wide and 1920*1080/1920
		// = 1080 high.
		if (bitmapWidth > this.maxSize) {
			bitmapWidth = this.maxSize;
			bitmapHeight = (bitmapWidth * canvasHeight) / canvasWidth;
		}
	}

	public final void release() {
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
			this.bitmap = Bitmap.createBitmap(
					bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888
			);

			this.bitmap.eraseColor(this.canvas.backgroundColor);

			this.notifyListener();
		} else {
			this.notifyListener();
		}
		// Always reports that a frame was produced.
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
		if (this.listener != null) {
			this.listener.onFrame(this.bitmap, this.bitmapWidth, this.bitmapHeight);
		}
	}
}
