package com.valmedex.actionvideo.page.editor.controls;

/**
 * The editor host as the panels' seek bars and clip areas see it: the seek calls, plus the movie
 * length and the current position in microseconds.
 */
public interface ControlHost extends TimelineCallback {

    long getDuration();

    long getCurrentPosition();
}
