/*
 * Exposes an owner's playback controls and accepts a switcher control to bind.
 */
package com.valmedex.actionvideo.page.editor.controls;

public interface ControlOwner {
    PlaybackControls getControls();

    void bindControl(SwitcherControl control);
}
