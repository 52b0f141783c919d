/*
 * One cut's share of a segment: the cut, the segment's start and end, and the per-cut effects
 * active there; its effect list is never null.
 */
package com.torletro.cesar.timeline;

import java.util.Collections;
import java.util.List;

public final class SegmentCut implements SegmentItem {
    public final Cut cut;
    public final List<Effect> effects;
    private final long timelineStart;
    private final long timelineEnd;

    /**
     * The times are stored as given; nothing ties them to the cut's own timeline range.
     */
    public SegmentCut(Cut cut, long timelineTimeStart, long timelineTimeEnd, List<Effect> effects) {
        this.cut = cut;
        this.timelineStart = timelineTimeStart;
        this.timelineEnd = timelineTimeEnd;
        this.effects = effects == null ? Collections.emptyList() : effects;
    }

    @Override
    public final String toString() {
        return "[SegmentCut " + hashCode() + ", cut " + this.cut + ", TimelineTime " + this.timelineStart + " ~ " + this.timelineEnd + "]";
    }

    @Override
    public final String describe() {
        String line = "";
        // The loop runs once, so the indent is always a single dot.
        for (int i = 0; i <= 0; i++) {
            line = line + ".";
        }
        String str = (line + toString()) + "\n";
        // Effects are listed with toString under an "EffectList:" heading, each indented by two
        // dots, between the one-dot header and the end marker.
        if (!(this.effects == null || this.effects.size() <= 0)) {
            str = (str + line) + "EffectList:\n";
            int i2 = 0;
            while (true) {
                String str2 = str;
                if (i2 >= this.effects.size()) {
                    break;
                }
                str = str2 + line;
                str = (str + ".") + this.effects.get(i2).toString();
                str += "\n";
                i2++;
            }
        }
        return str + line + "[SegmentCut " + hashCode() + ", end]";
    }
}
