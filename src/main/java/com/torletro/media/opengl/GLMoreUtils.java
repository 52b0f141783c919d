package com.torletro.media.opengl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;

public final class GLMoreUtils {
    /**
     * Pixel buffers handed out by lockPixels, until unlockPixels writes them back.
     */
    private static final Map<Bitmap, ByteBuffer> lockedPixels = new IdentityHashMap<>();

    private GLMoreUtils() {
    }

    /**
     * Throws an {@link EglException} for a failed EGL call.
     */
    public static void checkEglError(boolean success, int eglError, String method) {
        if (!success)
            throw new EglException(method, eglError);
    }

    /**
     * Gives a direct buffer holding the bitmap's pixels. Changes to it reach the bitmap on
     * {@link #unlockPixels(Bitmap)}.
     */
    public static ByteBuffer lockPixels(Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight())
                .order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        synchronized (lockedPixels) {
            lockedPixels.put(bitmap, pixels);
        }
        return pixels;
    }

    public static void unlockPixels(Bitmap bitmap) {
        ByteBuffer pixels;
        synchronized (lockedPixels) {
            pixels = lockedPixels.remove(bitmap);
        }
        if (pixels != null) {
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
        }
    }
}
