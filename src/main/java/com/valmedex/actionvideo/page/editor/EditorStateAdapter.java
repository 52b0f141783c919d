package com.valmedex.actionvideo.page.editor;

/**
 * EditorState under position names: a start or a move reaches onPositionChanged, a finished seek
 * onSeekCompleted; a pause stays onPlaybackPaused.
 */
public class EditorStateAdapter extends EditorState {

    public void onPositionChanged(long positionUs, long endUs) {
    }

    public void onSeekCompleted(long positionUs, long endUs) {
    }

    @Override
    public final void onPlaybackStart(long positionUs, long lengthUs) {
        onPositionChanged(positionUs, lengthUs);
    }

    @Override
    public final void onPlaybackProgress(long positionUs, long lengthUs) {
        onPositionChanged(positionUs, lengthUs);
    }

    @Override
    public final void onPlaybackSeek(long positionUs, long lengthUs) {
        onSeekCompleted(positionUs, lengthUs);
    }
}
