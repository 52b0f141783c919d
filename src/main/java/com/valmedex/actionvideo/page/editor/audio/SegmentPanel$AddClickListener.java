package com.valmedex.actionvideo.page.editor.audio;

import android.view.View;

import com.valmedex.actionvideo.timeline.SpeedSegment;

/**
 * Adds one segment covering the whole clip. Clicks are ignored while playing, when a segment
 * already exists, or unless the marker exists and is INVISIBLE.
 */
final class SegmentPanel$AddClickListener implements View.OnClickListener {
    SegmentPanel$AddClickListener(SegmentPanel this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        if (this$0.playing) {
            return;
        }

        final SpeedSegment[] segments = this$0.source.getSegments();
        if (segments.length > 0) {
            return;
        }

        if (this$0.marker == null || this$0.marker.getVisibility() != View.INVISIBLE) {
            return;
        }

        // Add is disabled and remove enabled, because only one segment is allowed.
        this$0.addButton.setEnabled(false);
        this$0.removeButton.setEnabled(true);

        final SpeedSegment segment = new SpeedSegment();
        segment.inTimeUs = this$0.clip.inTimeUs;
        segment.outTimeUs = this$0.clip.outTimeUs;
        this$0.source.addSegment(segment);

        this$0.onSegmentAdded();
        this$0.duration = this$0.clip.getDurationUs();
        this$0.updateClipLabel();
        this$0.updatePreview();
    }

    final SegmentPanel this$0;
}
