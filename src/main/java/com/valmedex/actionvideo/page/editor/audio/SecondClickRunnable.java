/*
 * Runnable that later calls the stored TitleSwitcherControl's base second-click handling for the
 * stored view, skipping its override.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.view.View;

final class SecondClickRunnable implements Runnable {
  final TitleSwitcherControl outer;
  final View view;

  SecondClickRunnable(TitleSwitcherControl outer, View view) {
    this.outer = outer;
    this.view = view;
  }

  @Override public final void run() {
    outer.superOnSecondClick(view);
  }
}
