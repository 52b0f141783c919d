package com.valmedex.actionvideo.page.editor;

/**
 * The playback state a panel binds to the editor host (BaseEditorFragment.getOverlayState). The
 * host reports each player event with the position and the movie length, both in microseconds.
 */
public abstract class EditorState {

    public boolean canPause() {
        return true;
    }

    public boolean canPlay() {
        return true;
    }

    /** Playback started at positionUs. */
    public void onPlaybackStart(long positionUs, long lengthUs) {
    }

    /** The position moved on while playing. */
    public void onPlaybackProgress(long positionUs, long lengthUs) {
    }

    /** A seek finished at positionUs. */
    public void onPlaybackSeek(long positionUs, long lengthUs) {
    }

    /** Playback paused or reached the end at positionUs. */
    public void onPlaybackPaused(long positionUs, long lengthUs) {
    }

    /** A position shown while the user drags, before the seek reaches it. */
    public void updatePosition(long positionUs, long endUs) {
        onPlaybackProgress(positionUs, endUs);
    }
}
