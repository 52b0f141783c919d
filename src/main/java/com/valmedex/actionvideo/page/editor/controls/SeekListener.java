/*
 * Converts seek bar progress into a time within the given duration and forwards user seeks, touch
 * start and release to a timeline callback. The last computed time is kept in progressTime and
 * committed on release.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.widget.SeekBar;

public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private TimelineCallback callback;
    private long duration;
    public long progressTime;
    private boolean valid;

    public SeekListener(TimelineCallback callback, long duration) {
        this.callback = callback;
        this.duration = duration;
        this.valid = callback != null && duration > 0L;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: duration 10,000,000, max 1000 and progress 250 give 2,500,000.
        this.progressTime = Math.round(1.0D * (double)this.duration * (double)progress / (double)seekBar.getMax());

        if (fromUser) {
            this.callback.seekTo(this.progressTime);
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        this.callback.onSeekStart();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.callback.commitSeek(this.progressTime);
    }
}
