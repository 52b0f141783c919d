/*
 * Starts editing a title. It commits any clip already being edited, points the controller at a
 * fresh copy of the given clip, then builds a new session on that copy and shows the frame and
 * preview. Edits land on the copy until they are committed to the source.
 */
package com.valmedex.actionvideo.page.editor;

import android.view.View;

import com.valmedex.actionvideo.timeline.ClipCopy;
import com.valmedex.actionvideo.timeline.TextOverlay;

/**
 * A runnable that starts title editing session
 */
public final class SessionStarter implements Runnable {

	final TitlePanelController controller;
	final View view;
	final TextOverlay clip;
	final boolean replace;

	public SessionStarter(TitlePanelController controller, View view, TextOverlay clip) {
		super();
		this.controller = controller;
		this.view = view;
		this.clip = clip;
		// With replace true, run always takes the branch that switches to this starter's clip.
		replace = true;
	}

	@Override
	public final void run() {

		if (controller.clip == null || replace) {
			if (replace && controller.anchorView != null && controller.clip != null) {
				// commit the currently active one
				controller.commitClip();
				controller.anchorView = null;
				controller.sourceClip = null;
				controller.clip = null;
			}

			// start new one on a copy of the clip
			controller.anchorView = view;
			controller.sourceClip = clip;
			final TextOverlay copy = (TextOverlay) ClipCopy.copyClip(clip);
			controller.clip = copy;
		}

		if (controller.clip != null) {
			// Clearing first matters: clearSession removes the frame's listener, and the new
			// session's constructor installs itself as that listener.
			controller.clearSession();
			controller.session = controller.new TitleSession(controller.anchorView, controller.clip);
			controller.resizableView.setVisibility(View.VISIBLE);
			controller.previewImage.setVisibility(View.VISIBLE);
		}

	}

}
