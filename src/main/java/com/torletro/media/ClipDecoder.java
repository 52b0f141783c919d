package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A codec with the MediaCodec call set, forwarding to a back-end ({@link #delegate}). The
 * back-end in this tree is {@link SurfaceCodec}, a platform MediaCodec.
 */
@TargetApi(16)
public final class ClipDecoder {

    /**
     * The codec a ClipDecoder forwards to.
     */
    public interface Backend {
        String getName();
        void configure(MediaFormat format, Surface surface, int flags);
        void start();
        void stop();
        void release();
        void flush();
        int dequeueInputBuffer(long timeoutUs);
        void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);
        int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);
        void releaseOutputBuffer(int index, boolean render);
        MediaFormat getOutputFormat();
        ByteBuffer[] getInputBuffers();
        ByteBuffer[] getOutputBuffers();
        ColorFormat getColorFormat();
    }

    /**
     * A back-end that takes its input from a Surface (an encoder).
     */
    public interface SurfaceSource {
        Surface createInputSurface();
        void signalEndOfInputStream();
    }

    /**
     * Something that consumes the output of a surface-fed codec and can be waited for.
     */
    public interface OutputSink {
        /**
         * @param deadline an absolute time from {@link #deadline(long)}
         */
        void await(long deadline);
    }

    /**
     * The colour format a decoder delivers its output buffers in, as far as it is known before
     * start. UNSET means unknown; use {@link #fallback()} then.
     */
    public enum ColorFormat {
        UNSET,
        YUV420_PLANAR,
        YUV420_SEMI_PLANAR,
        SURFACE;

        public static ColorFormat fallback() {
            return SURFACE;
        }

        static ColorFormat of(int codecColorFormat) {
            switch (codecColorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    return YUV420_PLANAR;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return YUV420_SEMI_PLANAR;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                    return SURFACE;
                default:
                    return UNSET;
            }
        }
    }

    public static final class CodecLookup {
        private CodecLookup() {
        }

        /**
         * @return the decoders that take the MIME type, in the platform's order.
         */
        public static List<MediaCodecInfo> findCodecs(String mime) {
            List<MediaCodecInfo> result = new ArrayList<>();
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder())
                    continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        result.add(info);
                        break;
                    }
                }
            }
            return result;
        }
    }

    public final Backend delegate;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    /**
     * Thread priority for a back-end that decodes on its own thread.
     */
    public int priority;
    public int inputMode;
    /**
     * Set once the input comes from a Surface; there are no input buffers then.
     */
    public boolean surfaceInput;
    public Object sink;

    private ClipDecoder(Backend delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates a decoder for the MIME type.
     * @param software true to take a software decoder where the platform has one
     * @throws LicenseException for AC-3, E-AC-3 or DTS without their licence
     */
    public static ClipDecoder create(String mime, boolean software) throws IOException {
        mime = MimeTypeAliases.normalizeMimeType(mime);
        checkLicense(mime);
        return new ClipDecoder(SurfaceCodec.createDecoder(mime, software));
    }

    public static ClipDecoder createDecoder(String mime) throws IOException {
        return create(mime, false);
    }

    public static ClipDecoder createDecoder(String mime, boolean software) throws IOException {
        return create(mime, software);
    }

    public static ClipDecoder createByName(String codecName) throws IOException {
        return new ClipDecoder(SurfaceCodec.createByName(codecName));
    }

    public static ClipDecoder createEncoder(String codecName) throws IOException {
        return new ClipDecoder(SurfaceCodec.createByName(codecName));
    }

    /**
     * @return the time (µs, monotonic) timeoutUs from now, for {@link OutputSink#await(long)}
     */
    public static long deadline(long timeoutUs) {
        return System.nanoTime() / 1000 + timeoutUs;
    }

    private static void checkLicense(String mime) {
        LicenseException.DecoderType type = LicenseException.DecoderType.fromMimeType(mime);
        boolean licensed = type == null
                || ("audio/ac3".equals(mime) && Config.HAVE_AC3)
                || ("audio/eac3".equals(mime) && Config.HAVE_EAC3)
                || ("audio/dts".equals(mime) && Config.HAVE_DTS);
        if (!licensed)
            throw new LicenseException(mime);
    }

    public String getName() {
        return delegate.getName();
    }

    public ColorFormat getColorFormat() {
        return delegate.getColorFormat();
    }

    public boolean supportsSurfaceOutput() {
        return delegate instanceof SurfaceCodec;
    }

    public void configure(MediaFormat format, Surface surface, int flags) {
        delegate.configure(format, surface, flags);
    }

    public void start() {
        delegate.start();
        inputBuffers = surfaceInput ? null : delegate.getInputBuffers();
        outputBuffers = delegate.getOutputBuffers();
    }

    public void stop() {
        delegate.stop();
    }

    public void release() {
        delegate.release();
    }

    public void flush() {
        delegate.flush();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return delegate.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = delegate.dequeueOutputBuffer(info, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            outputBuffers = delegate.getOutputBuffers();
        return index;
    }

    public void releaseOutputBuffer(int index, boolean render) {
        delegate.releaseOutputBuffer(index, render);
    }

    public MediaFormat getOutputFormat() {
        return delegate.getOutputFormat();
    }

    public ByteBuffer[] getInputBuffers() {
        return inputBuffers = delegate.getInputBuffers();
    }

    public ByteBuffer[] getOutputBuffers() {
        return outputBuffers = delegate.getOutputBuffers();
    }

    @Override
    public String toString() {
        return "ClipDecoder[" + delegate.getName() + "]";
    }
}
