/*
 * Click handler that hides the editor activity's overlay view, refreshes its controls and resumes
 * the editor panel's controller.
 */
package com.valmedex.actionvideo.page.editor;

import android.view.View;

final class EditorClickListener implements View.OnClickListener {

    final EditorActivity activity;

    EditorClickListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        EditorActivity ref = activity;
        ref.overlayView.setVisibility(View.GONE);
        ref.updateControls(true);
        ref.editorPanel.getController().resume();
    }
}
