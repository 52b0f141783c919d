/*
 * Receives timeline events from seek bars and drags, through to a committed seek.
 */
package com.valmedex.actionvideo.page.editor.controls;

public interface TimelineCallback {
    void onSeekStart();

    // 进度条拖动
    void seekTo(long time);

    void beginDrag();

    void dragTo(long time);

    void setPosition(long time);

    void commitSeek(long time);
}
