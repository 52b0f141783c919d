package com.torletro.media.video;

import android.view.Surface;

/**
 * The rendering target of a video encoder: the Surface the encoder takes its input from.
 */
public final class EncoderFactory {
    private Surface inputSurface;

    public EncoderFactory(Surface inputSurface) {
        this.inputSurface = inputSurface;
    }

    /**
     * @param keepSurface true to leave the Surface to its owner
     */
    public void release(boolean keepSurface) {
        if (inputSurface != null && !keepSurface)
            inputSurface.release();
        inputSurface = null;
    }
}
