package com.valmedex.actionvideo.page.editor.audio;

/**
 * When run, refreshes the segments of the panel it holds.
 */
final class SegmentPanel$RefreshSegmentsLater implements Runnable {
    SegmentPanel$RefreshSegmentsLater(SegmentPanel this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.refreshSegments();
    }

    final SegmentPanel this$0;
}
