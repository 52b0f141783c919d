/*
 * Wraps one view and sets a public flag at construction that records whether a view was supplied.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.view.View;

public final class ViewState {
    public final View view;

    // view 不为空
    public boolean attached;

    public ViewState(View view) {
        this.view = view;
        this.attached = (null != view);
    }
}
