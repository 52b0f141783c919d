/*
 * Creates an MPEG-4 muxer behind the MuxerBackend interface and forwards track and sample calls to
 * it. createMuxer prefers the platform MediaMuxer on API 18 and up, picking Api19Muxer or
 * Api18Muxer by SDK level. It falls back to CLMediaMuxerExtra when the SDK is older or when
 * building the platform muxer throws.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxer audio / video files.
 */
@TargetApi(16)
public final class MediaMuxerWrapper {

    public static MediaMuxerWrapper createMuxer(String path) {
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                final MediaMuxer mediaMuxer =
                        new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                final MuxerBackend backend;
                if (Build.VERSION.SDK_INT >= 19) {
                    backend = new AbstractMuxer.Api19Muxer(mediaMuxer);
                } else {
                    backend = new AbstractMuxer.Api18Muxer(mediaMuxer);
                }

                return new MediaMuxerWrapper(backend);
            } catch (Throwable error) {
                Log.e("CLMediaMuxer", "", error);
            }
        }

        return createLegacyMuxer(path);
    }

    public static MediaMuxerWrapper createLegacyMuxer(String path) {
        try {
            final CLMediaMuxerExtra mediaMuxer = new CLMediaMuxerExtra(path);
            return new MediaMuxerWrapper(mediaMuxer);
        } catch (IOException e) {
            // Wraps the checked IOException in an unchecked one, so createMuxer never returns null
            // but can still throw.
            throw new IllegalStateException(e);
        }
    }

    private MediaMuxerWrapper(MuxerBackend muxerBackend) {
        muxer = muxerBackend;
    }

    public final int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    public final void writeSampleData(
            int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        muxer.writeSampleData(trackIndex, buffer, bufferInfo);
    }

    @Override
    public final String toString() {
        return "CLMediaMuxer [" + muxer + "]";
    }

    /**
     * Public and mutable. Start, stop, orientation and release are reached only through this
     * field, because the wrapper itself forwards just addTrack and writeSampleData.
     */
    public MuxerBackend muxer;

    @TargetApi(18)
    public interface MuxerBackend {
        int addTrack(MediaFormat mediaFormat);
        void setOrientationHint(int orientation);
        void start();
        void stop();
        void writeSampleData(
                int trackIndex,
                ByteBuffer byteBuffer,
                MediaCodec.BufferInfo bufferInfo);
        void release();
    }
}
