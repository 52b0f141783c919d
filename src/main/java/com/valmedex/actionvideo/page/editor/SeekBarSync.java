/*
 * Every playback event the host reports ends in sync, including drag positions that
 * EditorState.updatePosition routes through onPlaybackProgress, so the bar follows seeks and
 * pauses as well as steady play.
 */
package com.valmedex.actionvideo.page.editor;

import android.widget.SeekBar;

/**
 * Keeps a seek bar on the playback position: progress = position / length * max.
 */
public class SeekBarSync extends EditorState {
    private final SeekBar seekBar;
    /**
     * The last progress written to the bar; it keeps its old value while the length is zero or
     * less.
     */
    public int progress;

    public SeekBarSync(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onPlaybackStart(long position, long length) {
        sync(position, length);
    }

    @Override
    public void onPlaybackSeek(long position, long length) {
        sync(position, length);
    }

    @Override
    public void onPlaybackProgress(long position, long length) {
        sync(position, length);
    }

    @Override
    public void onPlaybackPaused(long position, long length) {
        sync(position, length);
    }

    private void sync(long position, long length) {
        // A length of zero or less leaves the bar where it is.
        if (length <= 0) return;
        // The 1.0 makes the product a double, so position times max cannot overflow a long;
        // position 2,500,000 with max 1000 and length 10,000,000 rounds to 250.
        progress = (int) Math.round(1.0 * position * seekBar.getMax() / length);
        seekBar.setProgress(progress);
    }
}
