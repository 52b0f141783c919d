package com.torletro.transcode;

import java.util.ArrayList;

/**
 * The decoded frames of one chunk of a track, held in memory so they can be handed out in reverse:
 * after finish(), next() returns the frames from the last added to the first.
 */
class DecodedFrameBuffer {
    final String name;
    private final ArrayList<Frames.DecodedFrame> frames = new ArrayList<>();
    private int readIndex = 0;

    DecodedFrameBuffer(String name) {
        this.name = name;
    }

    /** Reserves room for one more frame before its bytes are copied. */
    final void startFrame() {
        frames.ensureCapacity(frames.size() + 1);
    }

    final void add(Frames.DecodedFrame frame) {
        frames.add(frame);
    }

    /** No more frames will be added; reading starts from the last one. */
    final void finish() {
        readIndex = frames.size();
    }

    final int size() {
        return frames.size();
    }

    /** Time of the first frame added, or -1 when there is none. */
    final long getStartTimeUs() {
        return frames.isEmpty() ? -1 : frames.get(0).presentationTimeUs;
    }

    /** End of the last frame added (its time plus its duration), or -1 when there is none. */
    final long getEndTimeUs() {
        if (frames.isEmpty()) {
            return -1;
        }
        Frames.DecodedFrame last = frames.get(frames.size() - 1);
        return last.presentationTimeUs + last.durationUs;
    }

    final boolean hasNext() {
        return readIndex > 0;
    }

    /** The frame before the one returned last; the buffer drops its reference to it. */
    final Frames.DecodedFrame next() {
        Frames.DecodedFrame frame = frames.get(--readIndex);
        frames.set(readIndex, null);
        return frame;
    }
}
