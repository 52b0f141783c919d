/*
 * Play/pause switcher for the title panel: a first click also makes the switcher's current view
 * visible, and a second click while a title is selected first clears the selection.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.view.View;
import android.widget.ViewSwitcher;

import com.valmedex.actionvideo.page.editor.controls.PlaybackControls;
import com.valmedex.actionvideo.page.editor.controls.SwitcherControl;

final class TitleSwitcherControl extends SwitcherControl {
  final TitlePanel panel;

  TitleSwitcherControl(TitlePanel panel, ViewSwitcher switcher, PlaybackControls controls) {
    super(switcher, controls, 0, 1);
    this.panel = panel;
  }

  void superOnSecondClick(View v) {
    super.onSecondClick(v);
  }

  @Override public final void onFirstClick(final View v) {
    super.onFirstClick(v);
    panel.playPauseSwitcher.getCurrentView().setVisibility(View.VISIBLE);
  }

  /**
   * The base second click is then deferred through SecondClickRunnable and runs only when the
   * title session is reset.
   */
  @Override public final void onSecondClick(final View v) {
    if (panel.selectedView != null && panel.selectedView.isSelected()) {
      panel.clearSelection(new SecondClickRunnable(this, v));
    } else {
      super.onSecondClick(v);
    }
  }
}
