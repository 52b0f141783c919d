/*
 * Immutable pair of long values whose toString joins them with a slash, so (3, 10) prints as 3/10.
 */
package com.valmedex.actionvideo.network;

public final class LongPair {
    public final long first;
    public final long second;

    public LongPair(long first, long second) {
        this.first  = first;
        this.second = second;
    }

    @Override
    public final String toString() {
        return first + "/" + second;
    }
}
