package com.valmedex.actionvideo.page.editor.audio;

/**
 * When run, updates the playhead of the panel it holds.
 */
final class SegmentPanel$UpdatePlayheadAgain implements Runnable {
    SegmentPanel$UpdatePlayheadAgain(SegmentPanel panel) {
        this.val$panel = panel;
    }

    @Override
    public final void run() {
        val$panel.updatePlayhead();
    }

    final SegmentPanel val$panel;
}
