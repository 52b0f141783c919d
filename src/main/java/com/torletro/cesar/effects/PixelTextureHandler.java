package com.torletro.cesar.effects;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A 2D texture holding a decoded picture (image, colour canvas, drawable). The bitmap is kept
 * until the GL thread uploads it on the next frame.
 */
public class PixelTextureHandler extends ExternalTextureHandler {

    private Bitmap pending;

    PixelTextureHandler() {
        super(null);
        setUseFrameBuffer(true);
    }

    public synchronized void setPixelData(Bitmap bitmap) {
        pending = bitmap;
    }

    @Override
    public void updateTexture() {
        Bitmap bitmap;
        synchronized (this) {
            bitmap = pending;
            pending = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bindFrameTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    @Override
    public void recycle() {
        release();
    }
}
