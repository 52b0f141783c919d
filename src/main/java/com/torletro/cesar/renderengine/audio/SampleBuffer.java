/*
 * A growable byte buffer with one cursor, offset, used first as the write position and then as the
 * read position. append writes at offset and grows the backing array when needed. Callers then
 * reset offset to 0 so that remaining and getPosition describe the unread bytes handed to
 * AudioTrack.write; capacity tracks the allocated size.
 */
package com.torletro.cesar.renderengine.audio;

import java.nio.ByteBuffer;

public final class SampleBuffer {
    ByteBuffer buffer = null;
    int offset = 0;

    public int capacity = 0;
    public int flags = 0;
    public long presentationTimeUs = 0;
    public boolean endOfStream = false;
    public boolean silent = false;

    public SampleBuffer() {
    }

    public SampleBuffer(int size) {
        allocate(size);
    }

    /**
     * Array index of the cursor; needs a prior allocate or append.
     */
    public final int getPosition() {
        return buffer.arrayOffset() + offset;
    }

    public final int remaining() {
        return capacity - offset;
    }

    public final void allocate(int size) {
        buffer = ByteBuffer.allocate(size);
        offset = 0;
        capacity = size;
    }

    public final byte[] getArray() {
        return (buffer != null) ? buffer.array() : null;
    }

    public final void appendFrom(SampleBuffer source, int size) {
        append(source.getArray(), source.getPosition(), size);
    }

    public final void append(byte[] source, int sourceOffset, int size) {
        final int sourceLength = source.length;
        if (size > (sourceLength - sourceOffset)) {
            throw new IllegalArgumentException("Size " + size + " exceeded over " + (sourceLength - sourceOffset));
        } else if (sourceOffset < 0 || sourceOffset > sourceLength) {
            throw new ArrayIndexOutOfBoundsException("Unexpected value of " + sourceOffset + "/" + sourceLength);
        }
        // Reallocates when there is no buffer or fewer than size bytes remain past offset. A
        // reallocation keeps the earlier contents.
        if (buffer == null || capacity - offset < size) {
            final ByteBuffer previous = buffer;
            final int written = offset;
            // E.g. offset 100, capacity 150 and size 80: a 180-byte array is allocated, the 100
            // written bytes are copied, and the cursor is restored to 100 because allocate zeroes
            // it.
            allocate(written + size);
            if (previous != null) {
                System.arraycopy(previous.array(), previous.arrayOffset(), buffer.array(), buffer.arrayOffset(), written);
            }
            offset = written;
        }
        System.arraycopy(source, sourceOffset, buffer.array(), buffer.arrayOffset() + offset, size);
        offset += size;
    }
}
