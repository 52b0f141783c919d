package com.valmedex.actionvideo.page.editor.audio;

/**
 * When run, updates the playhead of the panel it holds.
 */
final class SegmentPanel$UpdatePlayhead implements Runnable {
    SegmentPanel$UpdatePlayhead(SegmentPanel panel) {
        this.val$panel = panel;
    }

    @Override
    public final void run() {
        val$panel.updatePlayhead();
    }

    final SegmentPanel val$panel;
}
