package com.torletro.media.video;

import android.graphics.Bitmap;

import com.torletro.util.NativeLibLoader;
import com.torletro.media.opengl.GLMoreUtils;

import java.nio.ByteBuffer;

import jni.annotation.UsedByNative;

public final class SoftwareScaler implements Scaler {
    static {
        // The library has to be loaded before init() or any other native method is called, or the
        // call fails with UnsatisfiedLinkError.
        NativeLibLoader.loadLibraries("av", "clmf_jni");
        init();
    }

    /**
     * Creates a new {@link SoftwareScaler} instance on demand and acquire
     * resources. {@link #release()} should be called manually in order to
     * release its resources when the instance is no longer needed.
     * 
     * @param srcWidth The source frame width.
     * @param srcHeight The source frame height.
     * @param srcFormat The source frame color format.
     */
    public static SoftwareScaler create(int srcWidth, int srcHeight, int srcFormat,
            int dstWidth, int dstHeight, int dstFormat) {
        return new SoftwareScaler(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat);
    }
    
    /**
     * Converts the provided source frame into a bitmap.
     */
    @Override
    public final Bitmap scaleToBitmap(ByteBuffer srcData) {
        // Formats without a matching Bitmap.Config fail here, before any bitmap is allocated.
        Bitmap.Config config = ColorConverter.toBitmapConfig(mTargetFormat);
        if (config == null) {
            throw new IllegalStateException("Target color format has no compatible Bitmap.Config.");
        }
        Bitmap bitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, config);
        final ByteBuffer dstData = GLMoreUtils.lockPixels(bitmap);
        // unlockPixels runs in finally, so the bitmap is unlocked even when scale() throws.
        try {
            scale(srcData, dstData);
        } finally {
            GLMoreUtils.unlockPixels(bitmap);
        }
        return bitmap;
    }
    
    /**
     * Release the native resources.
     */
    @Override
    public final native void release();
    
    /**
     * Frees the native context if the caller never did, so release() can run both from user code
     * and from here.
     */
    @Override
    protected final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Converts the given source frame to the target format of this 
     * {@link SoftwareScaler} instance.
     * 
     * @param srcData The input buffer.
     * @param dstData The output buffer.
     */
    public final native void scale(ByteBuffer srcData, ByteBuffer dstData);

    private SoftwareScaler(int srcWidth, int srcHeight, int srcFormat, 
            int dstWidth, int dstHeight, int dstFormat) {
        // The native setup stores its context in mNativeContext, and zero means it failed. Flags
        // are always 0.
        setup(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, 0);
        if (mNativeContext == 0) {
            throw new IllegalStateException(
                    "Could not initialize a SwScale context. " +
                    srcWidth + "x" + srcHeight + "@" + Integer.toHexString(srcFormat) + " => " + 
                    dstWidth + "x" + dstHeight + "@" + Integer.toHexString(dstFormat) + 
                    " flags:" + 0);
        }
        // These fields are set only after setup has succeeded.
        mSourceFormat = srcFormat;
        mTargetWidth = dstWidth;
        mTargetHeight = dstHeight;
        mTargetFormat = dstFormat;
    }
    
    
    private static native void init();
    
    
    private native void setup(int srcWidth, int srcHeight, int srcFormat, 
            int dstWidth, int dstHeight, int dstFormat, int flags);
    
    @UsedByNative
    private long mNativeContext;        // accessed by native methods
    
    private final int mSourceFormat;
    private final int mTargetFormat;
    private final int mTargetWidth;
    private final int mTargetHeight;
}
