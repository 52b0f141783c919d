/*
 * Drives a two-child ViewSwitcher from playback state. The switcher and both child views get click
 * listeners, and those clicks pause or start playback through PlaybackControls and flip the
 * displayed child. refresh syncs the shown child with isPlaying, showing the first child while
 * playing. Nothing is wired when ready is false, which the one-argument constructor always
 * produces.
 */
package com.valmedex.actionvideo.page.editor.controls;

import android.view.View;
import android.widget.ViewSwitcher;

public class SwitcherControl {

    private final int firstIndex;
    private final int secondIndex;
    protected final PlaybackControls controls;
    public final ViewSwitcher switcher;
    public boolean ready;

    public SwitcherControl(PlaybackControls controls) {
        this((ViewSwitcher)null, controls, -1, -1);
    }

    public SwitcherControl(ViewSwitcher viewSwitcher, PlaybackControls controls, int firstIndex, int secondIndex) {
        this.switcher = viewSwitcher;
        this.controls = controls;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        // Listeners are attached only when ready, which needs both a switcher and controls.
        this.ready = viewSwitcher != null && controls != null;
        if (ready) {
            // A click on the switcher itself is forwarded to whichever child is showing, so that
            // child's own listener chooses pause or play.
            viewSwitcher.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    (SwitcherControl.this).onFirstClick(view);
                }
            });
            (this).getFirstView().setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    (SwitcherControl.this).onSecondClick(view);
                }
            });
            (this).getSecondView().setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    (SwitcherControl.this).onThirdClick();
                }
            });
        }

    }

    /**
     * Returns null when not ready; otherwise getChildAt gives the child at firstIndex, or null if
     * that index is out of range.
     */
    public final View getFirstView() {
        return !(this).ready?null:switcher.getChildAt((this).firstIndex);
    }
    public final View getSecondView() {
        return !(this).ready?null:switcher.getChildAt((this).secondIndex);
    }
    private void showChild(int index) {
        if(ready) {
            switcher.setDisplayedChild(index);
        }
    }
    protected final void showFirst() {
        showChild(firstIndex);
    }
    protected final void showSecond() {
        showChild(secondIndex);
    }

    public final void refresh() {
        if (ready) {
            onUpdate();
        }
    }

    protected void onUpdate() {
        if(controls.isPlaying()) {
            showFirst();
        } else {
            showSecond();
        }
    }

    public void onFirstClick(View view) {
        switcher.getCurrentView().performClick();
    }

    /**
     * Clicking the first view, shown while playing, pauses and switches to the second; clicking
     * the second does the reverse.
     */
    public void onSecondClick(View view) {
        controls.pausePlayback();
        showSecond();
    }

    protected void onThirdClick() {
        controls.startPlayback();
        showFirst();
    }
}
