/*
 * Describes a transition over a timeline range between the listed cuts, with an optional effect;
 * every field is public and set directly by callers.
 */
package com.torletro.cesar.timeline;

import com.torletro.cesar.effects.Effect;

import java.util.List;

public final class Transition {
    /**
     * Start and end are on the same timeline as cut positions, since SegmentBuilder compares them
     * directly.
     */
    public long startTime;
    public long endTime;
    public List<Cut> cuts;
    public Effect effect;

    /**
     * True only for a non-null effect whose id is "0" and whose resource name is
     * "NoTransition".
     */
    public static boolean isNoTransition(Effect effect) {
        return effect != null && "0".equals(effect.id) && "NoTransition".equals(effect.resourceName);
    }

    @Override
    public final String toString() {
        // Shows the effect's resource name, or "No Effect" when there is none, followed by the
        // timeline range.
        StringBuilder stringBuilder = new StringBuilder("[Transition ");
        stringBuilder.append(hashCode());
        stringBuilder.append(", ");
        stringBuilder.append(this.effect != null ? this.effect.resourceName : "No Effect");
        stringBuilder.append(", TimelineTime ");
        stringBuilder.append(this.startTime);
        stringBuilder.append(" ~ ");
        stringBuilder.append(this.endTime);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
