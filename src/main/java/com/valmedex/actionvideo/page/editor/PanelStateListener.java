/*
 * Callbacks through which the active editor panel hands its state to the host and asks for the
 * time range, seek and reset.
 */
package com.valmedex.actionvideo.page.editor;

import com.valmedex.actionvideo.page.editor.controls.ControlHost;

public interface PanelStateListener extends ControlHost {

    void bindControl(EditorState state);

    void setPanelState(PanelState state);

    long getStartTime();

    long getEndTime();

    void onSeek();

    void onReset();

}
