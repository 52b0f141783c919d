package com.valmedex.actionvideo.page.editor.audio;

/**
 * When run, updates the time label of the panel it holds.
 */
final class SegmentPanel$UpdateTimeLabelAgain implements Runnable {
    SegmentPanel$UpdateTimeLabelAgain(SegmentPanel panel) {
        this.val$panel = panel;
    }

    @Override
    public final void run() {
        val$panel.updateTimeLabel();
    }

    final SegmentPanel val$panel;
}
