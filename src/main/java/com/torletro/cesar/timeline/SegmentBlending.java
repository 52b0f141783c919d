/*
 * Wraps a blending effect together with the segment items it blends and renders them as debug
 * text. As a segment item, a blending sits in a segment's item list next to cuts and transition
 * effects.
 */
package com.torletro.cesar.timeline;

import com.torletro.cesar.effects.Effect;

import java.util.Collections;
import java.util.List;

public final class SegmentBlending implements SegmentItem {
    public List<SegmentItem> items = Collections.emptyList();
    public Effect effect;

    /**
     * The list is stored as given, so a null list replaces the empty default; describe still copes
     * with that.
     */
    public SegmentBlending(Effect effect, List<SegmentItem> list) {
        this.effect = effect;
        this.items = list;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("[SegmentEffect ");
        stringBuilder.append(hashCode());
        stringBuilder.append(", effect ");
        stringBuilder.append(this.effect == null ? "null" : this.effect.resourceName);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public final String describe() {
        String line = "";
        for (int i = 0; i <= 0; i++) {
            line = line + ".";
        }
        String str = ((line + "[SegmentBlending ") + hashCode()) + ", effect ";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append(this.effect == null ? "null" : this.effect.resourceName);
        stringBuilder.append("]\n");
        str = stringBuilder.toString();
        // Items are printed with toString, not describe, so nested items show only a one-line
        // summary, each indented by two dots under an "ItemList:" heading.
        if (!(this.items == null || this.items.size() <= 0)) {
            String str2 = (str + line) + "ItemList:\n";
            int i2 = 0;
            while (true) {
                str = str2;
                if (i2 >= this.items.size()) {
                    break;
                }
                str2 = str2 + line;
                str2 = (str2 + ".") + this.items.get(i2).toString();
                str2 = str2 + "\n";
                i2++;
            }
        }
        return (str + line) + "[SegmentBlending " + hashCode() + ", end]";
    }
}
