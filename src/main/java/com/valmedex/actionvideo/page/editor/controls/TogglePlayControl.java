/*
 * Specializes SwitcherControl for children 0 and 1. It checks the editor's canPause and canPlay
 * before acting and swaps which child is clickable, so only the showing child reacts. Updates move
 * to child 0 while playing and to child 1 otherwise.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.view.View;
import android.widget.ViewSwitcher;

import com.valmedex.actionvideo.page.editor.EditorState;

/**
 * 播放/暂停按钮
 *
 */
public final class TogglePlayControl extends SwitcherControl {

    public interface PlaybackHost extends PlaybackControls {
        EditorState getEditor();
    }

    private PlaybackHost host;

    public TogglePlayControl(ViewSwitcher viewSwitcher, PlaybackHost playbackHost) {
        super(viewSwitcher, playbackHost, 0, 1);
        this.host = playbackHost;
    }

    @Override
    protected final void onUpdate() {
        if ((this).controls.isPlaying()) {
            // In a two-child switcher, showNext wraps from child 1 to child 0, so the first view
            // is shown only when the second is current.
            if(switcher.getCurrentView() == (this).getSecondView()) {
                switcher.showNext();
            }

            (this).getSecondView().clearAnimation();
            (this).getFirstView().clearAnimation();
        } else {
            showSecond();
        }
    }

    @Override
    public final void onFirstClick(View view) {
        // The current child is made visible before the click because onSecondClick leaves the
        // second child invisible after pausing.
        switcher.getCurrentView().setVisibility(View.VISIBLE);
        switcher.getCurrentView().performClick();
    }

    @Override
    public final void onSecondClick(View view) {
        EditorState editor = (this).host.getEditor();
        // Nothing happens when there is no editor or it refuses to pause.
        if(editor != null && editor.canPause()) {
            controls.pausePlayback();
            (this).getFirstView().setClickable(false);
            (this).getSecondView().setClickable(true);
            (this).getSecondView().setPressed(false);
            (this).getSecondView().clearAnimation();
            showSecond();
            (this).getSecondView().clearAnimation();
            (this).getSecondView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected final void onThirdClick() {
        EditorState editor = (this).host.getEditor();
        if(editor != null && editor.canPlay()) {
           controls.startPlayback();
            (this).getFirstView().setClickable(true);
            (this).getFirstView().setPressed(false);
            (this).getSecondView().setClickable(false);
            (this).getFirstView().clearAnimation();
            showFirst();
        }
    }
}
