package com.valmedex.actionvideo.page.editor;

/** What a resumed panel hands the host besides its overlay state (BaseEditorFragment.getPanelState). */
public interface PanelState {
}
