package com.torletro.cesar.timeline;

import com.torletro.cesar.effects.Effect;

import java.util.Collections;
import java.util.List;

public final class SegmentEffect implements SegmentItem {
    public List<SegmentItem> items = Collections.emptyList();
    public Effect effect;

    /**
     * The list must not be null, since isEmpty is called on it; an empty list is not stored, so
     * items keeps the shared empty default.
     */
    public SegmentEffect(Effect effect, List<SegmentItem> list) {
        this.effect = effect;
        if (!list.isEmpty()) {
            this.items = list;
        }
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
        String str = ((line + "[SegmentEffect ") + hashCode()) + ", effect ";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append(this.effect == null ? "null" : this.effect.resourceName);
        stringBuilder.append("]\n");
        str = stringBuilder.toString();
        // Items are printed with toString under a "CutList:" heading, each indented by two dots,
        // so nested items show one line apiece.
        if (!(this.items == null || this.items.size() <= 0)) {
            String str2 = (str + line) + "CutList:\n";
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
        return (str + line) + "[SegmentEffect " + hashCode() + ", end]";
    }
}
