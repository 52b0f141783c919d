/*
 * Holds a single ARGB color that Gson reads and writes under the key "backgroundColor", with
 * equality by that value and copies made through Object.clone.
 */
package com.valmedex.actionvideo.timeline;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * Background color.
 */
public final class BackgroundColor implements Cloneable {
    @SerializedName("backgroundColor")
    int color;

    /**
     * Defaults to opaque black.
     */
    public BackgroundColor() {
        this(Color.BLACK);
    }

    public BackgroundColor(int argb) {
        this.color = argb;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof BackgroundColor) {
            BackgroundColor another = (BackgroundColor) object;
            return (this.color == another.color);
        }
        return false;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A shallow clone is a full copy here, because the only field is an int; the result is null
     * only if clone throws.
     */
    public final BackgroundColor copy() {
        BackgroundColor dup = null;
        try {
            dup = (BackgroundColor) this.clone();
        } catch (CloneNotSupportedException e) { }
        return dup;
    }
}
