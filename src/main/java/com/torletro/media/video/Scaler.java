package com.torletro.media.video;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Turns one source frame into a bitmap per call. Call release() once the scaler is no longer
 * needed so its native resources are freed.
 */
public interface Scaler {
    
    /**
     * Converts the provided source frame into a {@link android.graphics.Bitmap}.
     * 
     * @param srcData The input buffer.
     * @return A raw {@link android.graphics.Bitmap} representing the source
     *         frame.
     */
    public Bitmap scaleToBitmap(ByteBuffer srcData);
    
    /**
     * Release the native resources.
     */
    public void release();
}
