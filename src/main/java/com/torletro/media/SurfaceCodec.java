/*
 * Wraps one platform MediaCodec together with the MIME type it was picked for, so ClipDecoder can
 * drive it through its Backend and SurfaceSource interfaces. Two static factories pick the codec:
 * createDecoder can prefer a software decoder, and createByName opens a codec by name and binds it
 * to its first supported type. Apart from getColorFormat, every method forwards straight to the
 * codec, so callers keep MediaCodec's own call order: configure, start, queue and dequeue buffers,
 * stop, release.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The platform MediaCodec back-end of {@link ClipDecoder}. As a decoder it can render into a
 * Surface; as an encoder it can take its input from one.
 */
@TargetApi(18)
public final class SurfaceCodec implements ClipDecoder.Backend, ClipDecoder.SurfaceSource {
    private final MediaCodec codec;
    /**
     * Null only when createByName opens a codec that lists no types; getColorFormat then answers
     * UNSET.
     */
    private final String mime;

    private SurfaceCodec(MediaCodec codec, String mime) {
        this.codec = codec;
        this.mime = mime;
    }

    static SurfaceCodec createDecoder(String mime, boolean software) throws IOException {
        if (software) {
            // Takes the first software-only entry in the order findCodecs lists them; when none
            // qualifies, or software is false, it falls back to the platform's default decoder for
            // the type, so software is a preference, not a promise.
            for (MediaCodecInfo info : ClipDecoder.CodecLookup.findCodecs(mime)) {
                if (isSoftware(info))
                    return new SurfaceCodec(MediaCodec.createByCodecName(info.getName()), mime);
            }
        }
        return new SurfaceCodec(MediaCodec.createDecoderByType(mime), mime);
    }

    static SurfaceCodec createByName(String name) throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(name);
        // A codec that lists several types is bound to the first one only.
        String[] types = codec.getCodecInfo().getSupportedTypes();
        return new SurfaceCodec(codec, types.length > 0 ? types[0] : null);
    }

    private static boolean isSoftware(MediaCodecInfo info) {
        // From API 29 the platform answers; before that, names starting with the prefixes of the
        // platform's built-in software codecs count as software.
        if (Build.VERSION.SDK_INT >= 29)
            return info.isSoftwareOnly();
        String name = info.getName();
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }

    @Override
    public ClipDecoder.ColorFormat getColorFormat() {
        if (mime == null)
            return ClipDecoder.ColorFormat.UNSET;
        // Reports the first colour format the codec lists for its type; an empty list gives UNSET.
        int[] formats = codec.getCodecInfo().getCapabilitiesForType(mime).colorFormats;
        return formats.length > 0 ? ClipDecoder.ColorFormat.of(formats[0]) : ClipDecoder.ColorFormat.UNSET;
    }

    @Override
    public String getName() {
        return codec.getName();
    }

    @Override
    public void configure(MediaFormat format, Surface surface, int flags) {
        codec.configure(format, surface, null, flags);
    }

    @Override
    public void start() {
        codec.start();
    }

    @Override
    public void stop() {
        codec.stop();
    }

    @Override
    public void release() {
        codec.release();
    }

    @Override
    public void flush() {
        codec.flush();
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    @Override
    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ByteBuffer[] getOutputBuffers() {
        return codec.getOutputBuffers();
    }

    @Override
    public Surface createInputSurface() {
        // As MediaCodec requires, call this on an encoder after configure and before start.
        return codec.createInputSurface();
    }

    @Override
    public void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }
}
