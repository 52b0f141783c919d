package com.valmedex.actionvideo.page.editor.audio;

import android.widget.CompoundButton;

/**
 * Passes every replay toggle straight to replayControl, on or off.
 */
final class SegmentPanel$ReplayListener implements CompoundButton.OnCheckedChangeListener {
    SegmentPanel$ReplayListener(SegmentPanel this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this$0.replayControl.setReplay(isChecked);
    }

    final SegmentPanel this$0;
}
