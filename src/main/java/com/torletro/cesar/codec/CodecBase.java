package com.torletro.cesar.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.imaging.VideoSizeHelper;
import com.torletro.media.ClipDecoder;
import com.torletro.media.SurfaceCodec;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Base class for every elements in MediaCodec.
 * </p>
 */
abstract class CodecBase {

    /**
     * Rendition information of the codec.
     */
    final String mime;
    final String name;
    boolean started = false;

    /**
     * Constructor. Any operations on this object are serialized by locking this object (by synchronized (this)).
     *
     * @param mime Specifies the MIME type handled by the codec.
     * @param name Specifies the codec used to create the codec.
     */
    CodecBase(final String mime, final String name) {
        this.mime = mime;
        this.name = name;
    }

    /**
     * Holds the index from dequeueInputBuffer for the next queueInputBuffer. Both calls lock this
     * object, but the pair as a whole does not, so calls from different threads must not
     * interleave.
     */
    private int bufferIndex;

    /**
     * Dequeues an input buffer from the codec. Nothing happens if no available buffer, and the method should be called again.
     *
     * @return A ByteBuffer reference which can be filled into data, or null if no available buffers.
     */
    final synchronized ByteBuffer dequeueInputBuffer() {
        ByteBuffer inputBuffer = null;
        try {
            bufferIndex = getCodec().dequeueInputBuffer(1000L);
            if (bufferIndex >= 0) {
                inputBuffer = getCodec().inputBuffers[bufferIndex];
                ((Buffer) inputBuffer).clear();
            }
        } catch (final Throwable tx) {
            Log.w(getClass().getSimpleName(), "dequeueInputBuffer: error...", tx);
            inputBuffer = null;
        }
        return inputBuffer;
    }

    /**
     * Enqueues an input buffer into the codec. This shall be called immediately after dequeueInputBuffer.
     */
    final synchronized void queueInputBuffer(final int size, final long pts, final int flags) {
        getCodec().queueInputBuffer(bufferIndex, 0, size, pts, flags);
    }

    /**
     * Set when dequeueOutputBuffer throws IllegalStateException. stop() then skips the codec stop
     * and only releases it.
     */
    private boolean error = false;

    /**
     * Dequeues an output buffer from the codec.
     *
     * @return The index of the output buffer, or one of the MediaCodec.INFO_* values.
     */
    final synchronized int dequeueOutputBuffer(final MediaCodec.BufferInfo bufferInfo) {
        int index;

        try {
            index = getCodec().dequeueOutputBuffer(bufferInfo, 2000L);
        } catch (final IllegalStateException ise) {
            error = true;
            throw ise;
        }

        return index;
    }

    /**
     * Gets the output buffer given index as return value of the dequeue. This can only be done after an output buffer is dequeued successfully.
     */
    final synchronized ByteBuffer getOutputBuffer(final int index) {
        ByteBuffer outputBuffer = null;
        if (index >= 0) {
            outputBuffer = getCodec().outputBuffers[index];
        }
        return outputBuffer;
    }

    /**
     * Releases the output buffer and let the codec reuse it.
     */
    final synchronized void releaseOutputBuffer(final int index) {
        releaseOutputBuffer(index, false);
    }

    /**
     * Releases the output buffer and indicate if the data has to be rendered.
     */
    final synchronized void releaseOutputBuffer(final int index, final boolean renderNeeded) {
        // Negative values are MediaCodec.INFO_* codes, not buffer indices, so nothing is released.
        if (index < 0) {
            return;
        }
        final ByteBuffer outputBuffer = getCodec().outputBuffers[index];
        if (null != outputBuffer) {
            ((Buffer) outputBuffer).clear();
        }
        getCodec().releaseOutputBuffer(index, renderNeeded);
    }

    /**
     * Returns the real data format of every data frame. Don't use the format constructed when creating this object because something dynamically configured has not been provided
     * in it.
     */
    final synchronized MediaFormat getOutputFormat() {
        return getCodec().getOutputFormat();
    }

    /**
     * Flushes the codec. All on-going jobs and cache in critical sections will be cleared immediately.
     */
    final synchronized boolean flush() {
        boolean success;
        try {
            getCodec().flush();
            success = true;
        } catch (final IllegalStateException ise) {
            Log.w(getClass().getSimpleName(), "flush: error...", ise);
            success = false;
        }
        return success;
    }

    /**
     * Stops the codec if it is started, then releases it.
     */
    synchronized void stop() {
        if (started) {
            started = false;
            if (!error) {
                try {
                    getCodec().stop();
                } catch (final IllegalStateException ise) {
                    // Just ignore it.
                }
            }
        }
        // The codec is released whether or not it was started.
        getCodec().release();
    }

    /**
     * Gets the codec.
     */
    protected abstract ClipDecoder getCodec();

    /**
     * <p>
     * Wrapper for a MediaCodec component which handles audio renditions. See {@link CodecBase} to know the usage of the class.
     * </p>
     */
    static final class AudioCodec extends CodecBase {

        private final ClipDecoder codec;

        AudioCodec(final MediaFormat format, final String mime, final String name) throws IOException {
            super(mime, name);
            codec = createCodec(format, name);
            started = true;
        }

        @Override
        protected final synchronized ClipDecoder getCodec() {
            return codec;
        }

        /**
         * A partly created codec is released before the failure is wrapped in an IOException.
         */
        private static ClipDecoder createCodec(final MediaFormat format, final String name) throws IOException {
            ClipDecoder codec = null;
            try {
                codec = ClipDecoder.createDecoder(name);
                codec.configure(format, null, 0);
                codec.start();
                return codec;
            } catch (final Throwable tx) {
                if (null != codec) {
                    codec.release();
                }
                throw new IOException("Cannot create and configure MediaCodec for audio!", tx);
            }
        }

    } // End of class AudioCodec

    /**
     * <p>
     * Wrapper for a MediaCodec component which handles video renditions. This class is derived from CodecBase to supply additional management abilities, such as auto
     * selecting software or hardware codec.
     * </p>
     */
    static final class VideoCodec extends CodecBase {

        /**
         * These counters are shared by every VideoCodec. fallbackSoftware is only ever set to true
         * here.
         */
        private static final AtomicInteger softwareCount = new AtomicInteger(0);
        private static final AtomicInteger surfaceCount = new AtomicInteger(0);
        private static final AtomicInteger maxSurfaceCount = new AtomicInteger(0);
        private static boolean fallbackSoftware = false;

        final boolean isSurface;
        private final ClipDecoder codec;

        VideoCodec(final MediaFormat format, final String mime, final String name, final Surface target, final AtomicBoolean surfaceEnabled, final boolean lowLatencyEnabled) throws IOException {
            super(mime, name);

            boolean software = false;
            boolean isLargeVideo = false;
            // In low-latency mode the software choice follows surfaceEnabled directly. Otherwise
            // large videos go to software.
            if (lowLatencyEnabled) {
                software = surfaceEnabled.get();
            } else {
                isLargeVideo = VideoSizeHelper.isLargeVideo(format, surfaceEnabled.get()); // Cached computing
                software = isLargeVideo;
            }
            // Also uses software when a hardware surface codec has failed before and the number of
            // live surface codecs has reached its recorded peak. For example, with a peak of 2 and
            // 2 live, software is used.
            software = software || (!software && !isLargeVideo && fallbackSoftware && surfaceCount.get() >= maxSurfaceCount.get());
            codec = createCodec(format, name, target, software);

            started = true;
            // Surface use follows the delegate actually created, not what was requested.
            isSurface = codec.delegate instanceof SurfaceCodec;
            surfaceEnabled.set(!isSurface); // We only try to use the surface in one video codec.

            if (isSurface) {
                final int count = surfaceCount.incrementAndGet();
                // Locked so the compare and update of the peak count happen together.
                synchronized (maxSurfaceCount) {
                    if (count > maxSurfaceCount.get()) {
                        maxSurfaceCount.set(count);
                    }
                }
            } else {
                softwareCount.incrementAndGet();
            }
            Log.i(getClass().getSimpleName(), mime + " [" + name + "]: SW[" + !isSurface + "]");
        }

        @Override
        protected final synchronized ClipDecoder getCodec() {
            return codec;
        }

        @Override
        final synchronized void stop() {
            super.stop();
            // Decrements the same counter the constructor incremented.
            if (isSurface) {
                surfaceCount.decrementAndGet();
            } else {
                softwareCount.decrementAndGet();
            }
        }

        private static ClipDecoder createCodec(final MediaFormat format, final String name, final Surface target, final boolean useSoftware) throws IOException {
            ClipDecoder codec = null;
            Surface outputSurface = null;
            try {
                codec = ClipDecoder.createDecoder(name, useSoftware);
                boolean success = true;
                try {
                    if (codec.delegate instanceof SurfaceCodec) {
                        outputSurface = target;
                    }
                    codec.configure(format, outputSurface, 0);
                    // When hardware was requested, a decoder whose name starts with
                    // "OMX.google.h264.decoder" is released instead of started, and replaced below.
                    if (useSoftware || !codec.getName().startsWith("OMX.google.h264.decoder")) {
                        codec.start();
                        return codec;
                    }
                    // The software H.264 decoder is abandoned and replaced below.
                } catch (final IllegalStateException ise) {
                    success = false;
                }
                codec.release();
                // Retries with software. If hardware configure threw and a surface codec has been
                // live before, later codecs switch to software once the peak is reached.
                if (!useSoftware) {
                    codec = ClipDecoder.createDecoder(name, true);
                    if (codec.delegate instanceof SurfaceCodec) {
                        outputSurface = target;
                    } else if (!success && maxSurfaceCount.get() > 0) {
                        fallbackSoftware = true;
                    }
                    codec.configure(format, outputSurface, 0);
                    codec.start();
                }
            } catch (final Throwable tx) {
                if (null != codec) {
                    codec.release();
                }
                throw new IOException("Cannot create and configure MediaCodec for video!", tx);
            }
            return codec;
        }

    } // End of class VideoCodec

}
