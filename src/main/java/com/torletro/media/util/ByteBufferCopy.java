/*
 * Snapshots a buffer's remaining byte count, byte order and heap or direct kind at construction.
 * copy then returns a new buffer of the same kind holding that many bytes, read from the source's
 * position at the time of the call.
 */
package com.torletro.media.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferCopy {
    public int remaining;    // remaining bytes of the source when this object was created

    private final ByteBuffer source;
    private boolean direct;
    private ByteOrder order;

    public ByteBufferCopy(ByteBuffer source) {
        this.source = source;
        this.direct = source.isDirect();
        this.remaining = source.remaining();
        this.order = source.order();
    }

    public final ByteBuffer copy() {
        ByteBuffer result = (this.direct ? ByteBuffer.allocateDirect(this.remaining) : ByteBuffer.allocate(this.remaining)).order(this.order);
        int sourceStart = source.position();
        int sourceEnd = source.limit();
        int resultPosition = result.position();
        try {
            // Limiting the source makes put stop at the snapshot count. Both positions are
            // restored afterwards, leaving the source as it was and the result readable from 0.
            source.limit(sourceStart + this.remaining);
            result.put(source);
        } finally {
            result.position(resultPosition);
            source.limit(sourceEnd).position(sourceStart);
        }
        return result;
    }
}
