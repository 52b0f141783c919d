package com.valmedex.actionvideo.page.editor.audio;

/**
 * When run, updates the time label of the panel it holds.
 */
final class SegmentPanel$UpdateTimeLabel implements Runnable {
    SegmentPanel$UpdateTimeLabel(SegmentPanel panel) {
        this.val$panel = panel;
    }

    @Override
    public final void run() {
        val$panel.updateTimeLabel();
    }

    final SegmentPanel val$panel;
}
