/*
 * Muxer backend for MediaMuxerWrapper that hands each operation to native code, which keeps its
 * state behind mNativeContext. The static block loads the av and clmf_jni libraries and runs init
 * before any instance exists. The constructor then opens the output path with setup, and
 * writeSampleData checks each sample's range before passing it to nWriteSampleData.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.torletro.util.NativeLibLoader;

import java.io.IOException;
import java.nio.ByteBuffer;

import keep.annotation.AccessedByNative;

@TargetApi(16)
final class CLMediaMuxerExtra implements MediaMuxerWrapper.MuxerBackend {
    @AccessedByNative
    private long mNativeContext;

    private static native void init();

    /**
     * Each instance native method is synchronized on this object, so writes, start, stop and
     * release from different threads run one at a time.
     */
    private synchronized native void nWriteSampleData(int trackIndex, ByteBuffer byteBuffer, int offset, int size, long presentationTimeUs, int flags);

    private synchronized native void setup(String path, int mode);

    @Override
    public final synchronized native int addTrack(MediaFormat mediaFormat);

    @Override
    public final synchronized native void release();

    @Override
    public final synchronized native void setOrientationHint(int degrees);

    @Override
    public final synchronized native void start();

    @Override
    public final synchronized native void stop();

    CLMediaMuxerExtra(String path) throws IOException {
        setup(path, 0);
        if (this.mNativeContext == 0) {
            throw new IOException();
        }
    }

    @Override
    public final void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (trackIndex < 0) {
            throw new IllegalArgumentException("trackIndex must not be negative!");
        } else if (bufferInfo.offset < 0 || bufferInfo.size < 0) {
            throw new IllegalArgumentException("buffer offset and size must not be negative!");
        } else if (bufferInfo.offset + bufferInfo.size > byteBuf.capacity()) {
            throw new IllegalArgumentException("buffer offset + size exceeds the buffer capacity!");
        } else {
            nWriteSampleData(trackIndex, byteBuf, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            // On garbage collection release is called again, or for the first time; the finally
            // block makes super.finalize run even when release throws.
            release();
        } finally {
            super.finalize();
        }
    }

    static {
        NativeLibLoader.loadLibraries("av", "clmf_jni");
        init();
    }
}
