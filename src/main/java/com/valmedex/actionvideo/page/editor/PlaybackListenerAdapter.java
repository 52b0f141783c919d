/*
 * Empty PlaybackListener bodies, so a panel overrides only the callback it needs.
 */
package com.valmedex.actionvideo.page.editor;

public class PlaybackListenerAdapter implements PlaybackListener {

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackStopped() {
    }
}
