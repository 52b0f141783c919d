package com.valmedex.actionvideo.page.editor;

/** A panel state told when the preview starts and stops playing. */
public interface PlaybackListener extends PanelState {

    void onPlaybackStarted();

    void onPlaybackStopped();
}
