/*
 * Base for media sources that wrap an Effect. The label falls back to the effect's label when none
 * is given, and the duration is the fixed value 5000000 for every source.
 */
package com.valmedex.actionvideo.libraries;

import com.torletro.cesar.effects.Effect;

public abstract class MediaSource {
    protected final Effect effect;
    public final long duration;
    public final String label;

    MediaSource(Effect effect, String label) {
        String resolvedLabel;
        // A null label requires a non-null effect, since the effect's label is read in its place.
        if (label == null) {
            resolvedLabel = effect.getLabel();
        } else {
            resolvedLabel = label;
        }
        this.label = resolvedLabel;
        this.duration = 5000000;
        this.effect = effect;
    }

    public final Effect getEffect() {
        return this.effect;
    }
}
