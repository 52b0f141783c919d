package com.valmedex.actionvideo.page.editor.audio;

import android.view.View;

/**
 * Acts only while the marker is visible. It hides the marker, swaps the button states and drops
 * the first segment if one exists.
 */
final class SegmentPanel$RemoveClickListener implements View.OnClickListener {
    SegmentPanel$RemoveClickListener(SegmentPanel this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        if (this$0.marker != null && this$0.marker.getVisibility() == View.VISIBLE) {
            this$0.addButton.setEnabled(true);
            this$0.removeButton.setEnabled(false);
            this$0.marker.setVisibility(View.INVISIBLE);

            if (this$0.source.getSegments().length > 0) {
                this$0.source.segments.remove(0);
            }
            this$0.onSegmentRemoved();
        }
    }

    final SegmentPanel this$0;
}
