/*
 * Holds an optional text view; visible is true only when a non-null view was given.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.widget.TextView;

public final class TextLabel {
    public TextView label;
    public boolean visible;

    public TextLabel(TextView label) {
        this.label = label;
        this.visible = label != null;
    }
}
