package com.valmedex.actionvideo.timeline;

import com.torletro.cesar.effects.Effect;
import com.google.gson.annotations.SerializedName;

/**
 * effect is the com.torletro.cesar glfx Effect, not this package's Effect wrapper.
 */
public class Transition implements Cloneable {
    @SerializedName("glfx")
    public Effect effect;
    @SerializedName("durationUs")
    public long durationUs = 4 * 1000000; // the default duration is 4 seconds

    public Transition(Effect effect) {
        this.effect = effect;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The effect is deep-copied so the clone does not share it. copy returns null when cloning
        // fails.
        Transition clone = (Transition) super.clone();
        // deep copy
        if (this.effect != null) {
            clone.effect = this.effect.copy();
        }
        return clone;
    }

    final Transition copy() {
        try {
            return (Transition) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
