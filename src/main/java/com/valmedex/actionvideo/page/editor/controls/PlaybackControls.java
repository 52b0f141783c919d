/*
 * Starts and pauses playback and reports whether it is currently playing.
 */
package com.valmedex.actionvideo.page.editor.controls;

public interface PlaybackControls {
    void pausePlayback();

    void startPlayback();

    boolean isPlaying();
}
