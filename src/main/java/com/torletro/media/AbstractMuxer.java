/*
 * Adapts the platform MediaMuxer to the MuxerBackend interface, so MediaMuxerWrapper can drive it
 * the same way as its legacy backend. Api18Muxer forwards each backend call straight to the
 * wrapped MediaMuxer, and Api19Muxer inherits all of that unchanged.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Common base class of Muxer objects for API18+.
 */
@TargetApi(18)
abstract class AbstractMuxer implements MediaMuxerWrapper.MuxerBackend { // See MediaMuxer at API 18

    /**
     * Private, so only the classes nested here can extend this base.
     */
    private AbstractMuxer() {
    }

    /**
     * Wrapper of standard MediaMuxer object for API18.
     */
    static class Api18Muxer extends AbstractMuxer {

        Api18Muxer(MediaMuxer mediaMuxer) {
            this.mediaMuxer = mediaMuxer;
        }

        @Override
        public int addTrack(MediaFormat mediaFormat) {
            return mediaMuxer.addTrack(mediaFormat);
        }

        @Override
        public void setOrientationHint(int degrees) {
            mediaMuxer.setOrientationHint(degrees);
        }

        @Override
        public void start() {
            mediaMuxer.start();
        }

        @Override
        public void stop() {
            mediaMuxer.stop();
        }

        /**
         * Final, so Api19Muxer cannot change how samples reach the muxer.
         */
        @Override
        public final void writeSampleData(
                int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
        }

        @Override
        public void release() {
            mediaMuxer.release();
        }

        /**
         * Set once by the constructor and shared by every forwarded call, so MediaMuxer's own
         * order applies: tracks are added before start, samples are written between start and
         * stop, and release comes last.
         */
        protected final MediaMuxer mediaMuxer;
    }

    /**
     * Wrapper of standard MediaMuxer object for API19.
     */
    @TargetApi(19)
    static final class Api19Muxer extends Api18Muxer {
        Api19Muxer(MediaMuxer mediaMuxer) {
            super(mediaMuxer);
        }
    }
}
