/*
 * Wraps a ClipDecoder set up as an encoder: a static factory builds the audio or video variant,
 * whose constructor tries each encoder that CodecUtil.findEncoders returns for the template's MIME
 * type until one configures. After start reads the codec's input and output buffer arrays, callers
 * feed data either through dequeueInputBuffer and queueInputBuffer or, for video, through the
 * surface from createInputSurface. They then call drainOutput repeatedly, followed by
 * getOutputBuffer and releaseOutputBuffer on each index it returns. drainOutput also sends end of
 * stream once when asked, and release stops the codec if needed before releasing it.
 */
package com.torletro.cesar.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.errors.GenericException;
import com.torletro.media.ClipDecoder;
import com.torletro.media.util.FormatUtil;
import com.torletro.media.video.ColorConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * Wrapper for Android's MediaCodec as a compressor.
 * </p>
 */
abstract class MediaEncoder {

    static final String TAG = MediaEncoder.class.getSimpleName();

    /**
     * INTERNAL CODEC
     */

    final ClipDecoder codec;
    /**
     * Set only in start and stop; start uses it to avoid starting the codec twice, and release
     * uses it to decide whether to stop first.
     */
    volatile boolean started = false;
    /**
     * Read from the codec in start; outputBuffers is read again when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED, inputBuffers is not.
     */
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    private final String mime;
    /**
     * The input buffer index from dequeueInputBuffer for the following queueInputBuffer.
     */
    private int inputIndex;
    /**
     * True once an end-of-stream signal has been accepted; start resets it, and drainOutput keeps
     * retrying until signalEndOfStream returns true.
     */
    private boolean endOfStreamSent;
    /**
     * Null until drainOutput sees INFO_OUTPUT_FORMAT_CHANGED.
     */
    private MediaFormat outputFormat;

    static VideoEncoder createVideoEncoder(final MediaFormat template) {
        return new VideoEncoder(template);
    }

    static AudioEncoder createAudioEncoder(final MediaFormat template) {
        return new AudioEncoder(template);
    }

    private MediaEncoder(final MediaFormat template) {
        // Assigned before createCodec because that method looks up encoders by this field.
        mime = template.getString(MediaFormat.KEY_MIME);
        // createCodec calls the overridable adjustFormat from this constructor, before any
        // subclass field is assigned, so an override may use only its arguments and static state.
        codec = createCodec(template);
    }

    /**
     * Hook run on the template for each candidate encoder before it is configured; its changes
     * stay in the template for later candidates.
     */
    protected void adjustFormat(final MediaCodecInfo codecInfo, final MediaFormat format) {}

    private ClipDecoder createCodec(final MediaFormat template) {
        ClipDecoder codec = null;
        final List<MediaCodecInfo> encoderInfoList = CodecUtil.findEncoders(mime);
        // Collects names only for the error message below.
        final HashSet<String> encoderSet = new HashSet<>();
        for (final MediaCodecInfo encoderInfo : encoderInfoList) {
            encoderSet.add(encoderInfo.getName());
            // A failure at any step releases the half-built codec and moves on to the next
            // candidate; the first one that configures is kept.
            try {
                adjustFormat(encoderInfo, template);
                codec = ClipDecoder.createEncoder(encoderInfo.getName());
                codec.configure(template, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                break;
            } catch (final Throwable tx) {
                Log.w(getClass().getSimpleName(), "Failed to create encoder: " + encoderInfo.getName() + ", format: " + template);
                if (null != codec) {
                    codec.release();
                    codec = null;
                }
            }
        }
        if (null == codec) {
            // Reached when the list is empty or every candidate failed.
            throw new GenericException("No supported encoder: mime-type:" + mime + ", format:" + template + ", encoders:" + encoderSet);
        }
        return codec;
    }

    /**
     * <p>
     * Wrapper for a MediaCodec component which encodes audio.
     * </p>
     */
    static final class AudioEncoder extends MediaEncoder {

        AudioEncoder(final MediaFormat template) {
            super(template);
        }

    } // End of class AudioEncoder

    /**
     * <p>
     * Wrapper for a MediaCodec component which encodes video, either from an input surface or from converted input buffers.
     * </p>
     */
    static final class VideoEncoder extends MediaEncoder {

        /**
         * From API 18 input comes through a surface. Below that, or when the codec gives no input
         * surface, frames are converted into input buffers.
         */
        private final static boolean surfaceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        /**
         * Bytes of one frame in the encoder's color format; set only on the input-buffer path.
         */
        int frameBytes;
        ColorConverter colorConverter;
        /**
         * Direct buffer in native byte order sized for one RGBA8888 frame, the source format the
         * converter reads.
         */
        ByteBuffer convertBuffer;
        /**
         * Null until createInputSurface gets one; signalEndOfStream and release branch on it.
         */
        Surface inputSurface = null;
        private final MediaFormat template;

        VideoEncoder(final MediaFormat template) {
            super(template);
            this.template = template;

            // Below API 18 no surface is offered, so the conversion path is set up at once;
            // otherwise it waits until createInputSurface gets no surface.
            if (!surfaceSupported) {
                useInputBuffers();
            }
        }

        private void useInputBuffers() {
                codec.inputMode = 3;

                // Width, height and target color format come from the template, which must already
                // carry KEY_COLOR_FORMAT, set either by adjustFormat or by createInputSurface.
                final int width = template.getInteger(MediaFormat.KEY_WIDTH);
                final int height = template.getInteger(MediaFormat.KEY_HEIGHT);
                final int colorFormatSrc = ColorConverter.COLOR_FormatRGBA8888;
                final int colorFormatDst = template.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                final int frameBytesSrc = FormatUtil.getFrameSize(colorFormatSrc, width, height);

                frameBytes = FormatUtil.getFrameSize(colorFormatDst, width, height);
                colorConverter = ColorConverter.create(colorFormatSrc, colorFormatDst);
                convertBuffer = ByteBuffer.allocateDirect(frameBytesSrc).order(ByteOrder.nativeOrder());
        }

        @Override
        protected final void adjustFormat(final MediaCodecInfo codecInfo, final MediaFormat format) {
            // On surface-capable API levels the template is left as given.
            if (surfaceSupported) {
                return;
            }
            final String mime = format.getString(MediaFormat.KEY_MIME);
            final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            // Takes the first YUV 4:2:0 planar or semi-planar format in the codec's own list
            // order; with neither present, KEY_COLOR_FORMAT stays as it was.
            for (final int colorFormat : capabilities.colorFormats) {
                switch (colorFormat) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                        return;
                    default:
                        break;
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        final synchronized Surface createInputSurface() {
            // Created once; later calls return the same surface. Below API 18, or when the codec
            // gives none, this returns null and frames go through input buffers.
            if (surfaceSupported && inputSurface == null) {
                final ClipDecoder codec = this.codec;
                inputSurface = ((ClipDecoder.SurfaceSource) codec.delegate).createInputSurface();
                codec.surfaceInput = inputSurface != null;
                if (inputSurface == null) {
                    // The codec was configured for surface input; the buffer path feeds it YUV 4:2:0.
                    template.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    useInputBuffers();
                }
            }
            return inputSurface;
        }

        @Override
        final synchronized void release() {
            // The surface and the converter are released before super.release stops and releases
            // the codec.
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (null != colorConverter) {
                colorConverter.release();
            }
            super.release();
        }

        @Override
        protected final boolean signalEndOfStream() {
            boolean result = true;
            // Surface path: waits for the output sink, if there is one, then signals end of input
            // on the surface and reports success without checking it.
            if (inputSurface != null) {
                final ClipDecoder.OutputSink sink = codec.sink instanceof ClipDecoder.OutputSink ? (ClipDecoder.OutputSink) codec.sink : null;
                if (sink != null) {
                    sink.await(ClipDecoder.deadline(2000000L));
                }
                if (surfaceSupported) {
                    ((ClipDecoder.SurfaceSource) codec.delegate).signalEndOfInputStream();
                }
            } else {
                // Buffer path: returns false when no input buffer is free, which drainOutput
                // treats as not yet sent.
                result = super.signalEndOfStream();
            }
            return result;
        }

    } // End of class VideoEncoder

    /**
     * GENERAL OPERATION
     */

    final synchronized void start() {
        // Each start arms a new end-of-stream signal, while the codec itself is started only once.
        endOfStreamSent = false;
        if (!started) {
            codec.start();
        }
        // The buffer arrays are read after codec.start, and again on every call.
        inputBuffers = codec.inputBuffers;
        outputBuffers = codec.outputBuffers;
        started = true;
    }

    final synchronized void stop() {
        codec.stop();
        started = false;
    }

    synchronized void release() {
        // Stops first only when started, then releases the codec in every case.
        if (started) {
            stop();
        }
        codec.release();
    }

    protected boolean signalEndOfStream() {
        boolean result = false;
        final ByteBuffer buffer = dequeueInputBuffer();
        if (buffer != null) {
            queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            result = true;
        }
        return result;
    }

    final synchronized int drainOutput(final MediaCodec.BufferInfo bufferInfo, final boolean endOfStream) {
        // Tried on each call with endOfStream true until signalEndOfStream succeeds, then not
        // again until the next start.
        if (!endOfStreamSent && endOfStream) {
            endOfStreamSent = signalEndOfStream();
        }
        // The value is passed back unchanged: a buffer index, or a negative INFO_* value after the
        // cached buffers or format have been updated.
        int result = codec.dequeueOutputBuffer(bufferInfo, 1000L);
        if (result != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.outputBuffers;
            } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.getOutputFormat();
            } else if (result < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + result);
            }
        }
        return result;
    }

    /**
     * OUTPUT BUFFERS
     */

    final synchronized MediaFormat getOutputFormat() {
        return outputFormat;
    }

    final synchronized ByteBuffer getOutputBuffer(final int index) {
        // Negative INFO_* values yield null rather than an array index error.
        return index < 0 ? null : outputBuffers[index];
    }

    final synchronized void releaseOutputBuffer(final int index) {
        if (index < 0) {
            return;
        }

        // Cleared before the codec gets it back, and never rendered since the flag is false.
        final ByteBuffer outputBuffer = outputBuffers[index];
        if (null != outputBuffer)
            ((Buffer) outputBuffer).clear();
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * INPUT BUFFERS
     */

    final synchronized ByteBuffer dequeueInputBuffer() {
        // The index is kept for the next queueInputBuffer; inputBuffers comes from start, so start
        // must be called first.
        inputIndex = codec.dequeueInputBuffer(1000L);
        ByteBuffer inputBuffer = null;
        if (inputIndex >= 0) {
            // clear resets position to 0 and limit to capacity, so the caller writes from the
            // beginning.
            inputBuffer = inputBuffers[inputIndex];
            ((Buffer) inputBuffer).clear();
        }
        return inputBuffer;
    }

    final synchronized void queueInputBuffer(final int size, final long pts, final int flags) {
        // Uses the index saved by the latest dequeueInputBuffer, at offset 0, so it must follow a
        // dequeue that returned a buffer.
        codec.queueInputBuffer(inputIndex, 0, size, pts, flags);
    }

} // End of class MediaEncoder
