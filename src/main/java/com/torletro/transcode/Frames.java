package com.torletro.transcode;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The items that travel through the transcode queues and decoded chunks.
 */
final class Frames {
    private Frames() {
    }

    /**
     * A compressed sample read from the extractor and parked until the decoder has a free input
     * buffer. It owns a buffer as large as the codec input buffer it was modelled on, since that
     * codec buffer is not its to keep.
     */
    static final class Sample {
        final ByteBuffer data;
        int size;
        /** Negative for the end-of-stream marker. */
        long timeUs;
        int flags;

        Sample(ByteBuffer template) {
            data = template.isDirect() ? ByteBuffer.allocateDirect(template.capacity()) : ByteBuffer.allocate(template.capacity());
        }
    }

    /**
     * A codec output buffer by index, with its BufferInfo values. Index -1 marks a synthetic
     * end-of-stream frame that owns no codec buffer. timeUs keeps the codec's timestamp when
     * presentationTimeUs is changed afterwards.
     */
    static class Frame {
        int index;
        int offset;
        int size;
        int flags;
        long presentationTimeUs;
        long timeUs;
        long durationUs;

        Frame(int index, int offset, int size, long presentationTimeUs, int flags, long durationUs) {
            this.index = index;
            this.offset = offset;
            this.size = size;
            this.flags = flags;
            this.presentationTimeUs = presentationTimeUs;
            this.timeUs = presentationTimeUs;
            this.durationUs = durationUs;
        }

        Frame(int index, MediaCodec.BufferInfo info) {
            this(index, info.offset, info.size, info.presentationTimeUs, info.flags, 0);
        }
    }

    static final class VideoFrame extends Frame {
        VideoFrame(int index, MediaCodec.BufferInfo info) {
            super(index, info);
        }

        /** The duration is one frame period at frameRate. */
        VideoFrame(int index, MediaCodec.BufferInfo info, float frameRate) {
            super(index, info);
            durationUs = (long) (1000000f / frameRate);
        }
    }

    static final class AudioFrame extends Frame {
        AudioFrame(int index, MediaCodec.BufferInfo info) {
            super(index, info);
        }

        /** The duration is the number of PCM frames in the buffer at sampleRate. */
        AudioFrame(int index, MediaCodec.BufferInfo info, int sampleRate, int sampleBits, int channels) {
            super(index, info);
            durationUs = size / ((sampleBits + 7) / 8) / channels * 1000000L / sampleRate;
        }
    }

    /**
     * A decoded frame copied out of the codec's output buffer, which goes back to the codec right
     * after. data holds exactly size bytes from position 0; it is a heap buffer, so a full heap
     * shows up as OutOfMemoryError.
     */
    static final class DecodedFrame extends Frame {
        final ByteBuffer data;

        DecodedFrame(ByteBuffer src, int offset, int size, long presentationTimeUs, int flags, long durationUs) {
            super(-1, 0, size, presentationTimeUs, flags, durationUs);
            ByteBuffer view = src.duplicate();
            ((Buffer) view).limit(offset + size);
            ((Buffer) view).position(offset);
            data = ByteBuffer.allocate(size);
            data.put(view);
            ((Buffer) data).flip();
        }
    }
}
