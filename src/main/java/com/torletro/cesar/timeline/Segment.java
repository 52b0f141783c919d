/*
 * Holds one time slice of a stream, from startTime to endTime, with the items that play in it; the
 * item list starts empty and is filled by the caller.
 */
package com.torletro.cesar.timeline;

import java.util.ArrayList;
import java.util.List;

public final class Segment {
    public final List<SegmentItem> items = new ArrayList();
    public final long startTime;
    public final long endTime;

    public Segment(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final String toString() {
        return "[Segment " + hashCode() + ", time " + this.startTime + " ~ " + this.endTime + "]";
    }

    /**
     * Puts each item's own describe output on its own line between this segment's header and an
     * end marker.
     */
    public final String describe() {
        String str = toString() + "\n";
        if (this.items != null) {
            int i = 0;
            while (i < this.items.size()) {
                str = (str + this.items.get(i).describe()) + "\n";
                i++;
            }
        }
        return str + "[Segment " + hashCode() + ", end]";
    }
}
