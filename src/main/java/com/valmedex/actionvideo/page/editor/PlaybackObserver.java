package com.valmedex.actionvideo.page.editor;

/** The overlay state of a panel that only watches playback. */
public abstract class PlaybackObserver extends EditorState {
}
