/*
 * Commits the working title copy back to its source clip, drops the editing state, hides the frame
 * and preview, then runs the optional follow-up action.
 */
package com.valmedex.actionvideo.page.editor;

import android.view.View;

public final class ResetSessionRunnable implements Runnable {
	final TitlePanelController controller;
	final Runnable next;

	public ResetSessionRunnable(TitlePanelController controller, Runnable next) {
		super();
		this.controller = controller;
		this.next = next;
	}

	@Override
	public final void run() {
		// Must run before the references are nulled, because commitClip copies from clip into
		// sourceClip.
		controller.commitClip();
		controller.anchorView = null;
		controller.clip = null;
		controller.sourceClip = null;
		controller.clearSession();

		controller.resizableView.setVisibility(View.INVISIBLE);
		controller.previewImage.setVisibility(View.INVISIBLE);

		if (next != null)
			next.run();
	}
}
