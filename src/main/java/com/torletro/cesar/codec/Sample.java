/*
 * Pairs one encoder output buffer's MediaCodec.BufferInfo and buffer index with its payload. The
 * video form keeps the codec's ByteBuffer itself, while the audio form copies the bytes into its
 * own array. create picks the subclass from the SampleType, and createEmpty builds end-of-stream
 * markers that carry no data. The constructor is private, so the nested classes are the only
 * subclasses.
 */
package com.torletro.cesar.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** This class wraps MediaCodec.BufferInfo and encoded video/audio buffer.*/
public abstract class Sample {
    /**
     * EMPTY has a null info, so hasInfo, isEndOfStream and hasData all return false for it.
     */
    final static Sample EMPTY = new EmptySample();
    private static final MediaCodec.BufferInfo EMPTY_INFO = new MediaCodec.BufferInfo();
    static {
        // Offset, size and timestamp are -1 and only the end-of-stream flag is set, so
        // isEndOfStream is true for every sample that createEmpty returns.
        EMPTY_INFO.set(-1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public final MediaCodec.BufferInfo info;
    public int bufferIndex;

    abstract public boolean hasData();

    /**
     * All empty samples share EMPTY_INFO, so it must not be modified through them. They use buffer
     * index -10 and carry no data.
     */
    static Sample createEmpty(final SampleTypes.SampleType type) {
        switch (type) {
        case VIDEO:
            return new VideoSample(EMPTY_INFO, -10, null);
        case AUDIO:
            return new AudioSample(EMPTY_INFO, -10, null);
        default:
            throw new IllegalArgumentException("Unsupported sample type: " + type);
        }
    }

    /**
     * A video sample holds a reference to buf without copying it. An audio sample copies info.size
     * bytes from buf's current position, which advances that position and throws
     * BufferUnderflowException if fewer bytes remain. A size of 0 yields an empty array, and
     * hasData is still true for it.
     */
    static Sample create(final SampleTypes.SampleType type, final MediaCodec.BufferInfo info,  final int bufferIndex, final ByteBuffer buf) {
        switch (type) {
        case VIDEO:
            return new VideoSample(info, bufferIndex, buf);
        case AUDIO:
            final byte[] buffer = new byte[info.size];
            buf.get(buffer, 0, info.size);
            return new AudioSample(info, bufferIndex, buffer);
        default:
            throw new IllegalArgumentException("Unsupported sample type: " + type);
        }
    }

    private Sample(final MediaCodec.BufferInfo info, final int bufferIndex) {
        this.info = info;
        this.bufferIndex = bufferIndex;
    }

    public final boolean hasInfo() {
        return info != null;
    }

    public final boolean isEndOfStream() {
        return (hasInfo() && ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0));
    }

    public final static class AudioSample extends Sample {
        public final byte[] data;
        public String label = null;

        AudioSample(final MediaCodec.BufferInfo info, final int bufferIndex, final byte[] data) {
            super(info, bufferIndex);

            this.data = data;
        }

        /**
         * For samples from create this equals info.size, and it is 0 when the data array is null.
         */
        final int getSize() {
            return (data == null) ? 0 : data.length;
        }

        @Override
        public final boolean hasData() {
            return (data != null);
        }
    }

    public final static class VideoSample extends Sample {
        public final ByteBuffer buffer;

        VideoSample(final MediaCodec.BufferInfo info, final int bufferIndex, final ByteBuffer buffer) {
            super(info, bufferIndex);

            this.buffer = buffer;
        }

        @Override
        public final boolean hasData() {
            return (buffer != null);
        }
    }

    private final static class EmptySample extends Sample {
        EmptySample() {
            super(null, -10);
        }

        @Override
        public final boolean hasData() {
            return false;
        }
    }
}
