/*
 * Runnable that makes the given view VISIBLE when run; a null view is skipped.
 */
package com.valmedex.actionvideo.page.notice;

import android.view.View;

public final class VisibilityRunnable implements Runnable {
    final View view;

    public VisibilityRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }
}
