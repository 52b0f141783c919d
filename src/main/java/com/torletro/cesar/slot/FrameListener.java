/*
 * Callback that receives each produced frame bitmap with its width and height.
 */
package com.torletro.cesar.slot;

import android.graphics.Bitmap;

public interface FrameListener {
	public void onFrame(Bitmap frame, int width, int height);
}
