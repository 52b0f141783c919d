/*
 * Wraps one glfx effect so that Gson stores it under the key "glfx", and gives clone and copy,
 * which return an instance holding its own copy of that effect.
 */
package com.valmedex.actionvideo.timeline;

import com.google.gson.annotations.SerializedName;

public final class Effect implements Cloneable {
    @SerializedName("glfx")
    public com.torletro.cesar.effects.Effect effect; // glfx effect

    public Effect(com.torletro.cesar.effects.Effect effect) {
        this.effect = effect;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        Effect clone = (Effect) super.clone();
        // deep copy
        if (this.effect != null) {
            // Without this copy, the original and the clone would share one effect object, and a
            // change to either would show in both.
            clone.effect = this.effect.copy();
        }
        return clone;
    }

    final Effect copy() {
        try {
            return (Effect) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
