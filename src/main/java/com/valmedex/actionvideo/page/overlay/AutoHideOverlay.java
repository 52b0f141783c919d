/*
 * Fades a content view and a controls view in and out together, hides them again after a delay,
 * and offers touch and click listeners that drive this. show and hide cancel any pending auto-hide
 * and post the fade to the handler inherited from FadeOverlay. The fade listeners handed to each
 * animation are built once per view in the constructor. scheduleHide restarts a countdown that
 * ends in hide, and the tap and click listeners choose between show and hide from the inherited
 * state.
 */
package com.valmedex.actionvideo.page.overlay;

import android.view.MotionEvent;
import android.view.View;

public final class AutoHideOverlay extends FadeOverlay {

    /**
     * False when either view is null; show and hide then do nothing.
     */
    private boolean hasViews;
    /**
     * Countdown length, in milliseconds, that scheduleHide waits before hiding.
     */
    private final int hideDelayMs = 3000;
    /**
     * When false, scheduleHide does nothing and the views stay until hidden explicitly.
     */
    private boolean autoHideEnabled = true;
    private final Runnable hideRunnable =
            new Runnable() {
                @Override
                public final void run() {
                    hide();
                }
            };
    final View contentView;
    final View controlsView;
    final FadeInListener contentFadeIn;
    final FadeInListener controlsFadeIn;
    final FadeOutListener contentFadeOut;
    final FadeOutListener controlsFadeOut;

    public AutoHideOverlay(View contentView, View controlsView, boolean autoHideEnabled) {
        this.contentView = contentView;
        this.controlsView = controlsView;
        this.autoHideEnabled = autoHideEnabled;
        this.hasViews = contentView != null && controlsView != null;
        this.contentFadeIn = new FadeInListener(contentView);
        this.controlsFadeIn = new FadeInListener(controlsView);
        this.contentFadeOut = new FadeOutListener(contentView);
        this.controlsFadeOut = new FadeOutListener(controlsView);
    }

    public final AutoHideOverlay show() {
        if (hasViews) {
            // A pending auto-hide would otherwise fade the views out right after they were shown.
            handler.removeCallbacks(hideRunnable);
            final boolean animated = true;
            // The fade is posted rather than run inline, so it runs in the handler's queue after
            // any work already queued there.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    if (animated) {
                        contentView.animate().setInterpolator(showInterpolator)
                                .setListener(contentFadeIn).alpha(1.0f).start();
                        controlsView.animate().setInterpolator(showInterpolator)
                                .setListener(controlsFadeIn).alpha(0.99f)
                                .start();
                    } else {
                        contentView.setAlpha(1f);
                        controlsView.setAlpha(0.99f);
                        state = State.VISIBLE;
                    }
                }
            });
        }

        // Returns this so callers can chain scheduleHide, as the listeners do.
        return this;
    }

    public final void scheduleHide() {
        if (autoHideEnabled) {
            // Removing first keeps at most one countdown pending, so each call restarts the 3000
            // ms wait instead of adding another.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, hideDelayMs);
        }
    }

    public final void hide() {
        if (hasViews) {
            // Clears a pending countdown so an explicit hide is not followed by a second hide
            // later.
            handler.removeCallbacks(hideRunnable);
            final boolean animated = true;
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    if (animated) {
                        contentView.animate().setInterpolator(hideInterpolator)
                                .setListener(contentFadeOut).alpha(0.0f).start();
                        controlsView.animate().setInterpolator(hideInterpolator)
                                .setListener(controlsFadeOut).alpha(0.0f)
                                .start();
                    } else {
                        contentView.setAlpha(0.0f);
                        controlsView.setAlpha(0.0f);
                        state = State.HIDDEN;
                    }
                }
            });
        }
    }

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // Down shows the views and cancels the countdown; Up or Cancel restarts it. Returning true
            // consumes every event, so the view's own touch handling and clicks do not run.
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    show();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    show().scheduleHide();
                    break;
            }
            return true;
        }
    };

    /**
     * Acts only on ACTION_UP, so one tap toggles once; like touchListener it consumes every event.
     */
    public final View.OnTouchListener tapListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                // Toggle: bring the views back when they are hiding or hidden
                if (state == State.HIDING || state == State.HIDDEN) {
                    show().scheduleHide();
                } else {
                    hide();
                }
            }
            return true;
        }
    };

    /**
     * The same toggle as tapListener, for views that use clicks: a hiding or hidden overlay is
     * shown with a new countdown, and a visible or showing one is hidden.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (state == State.HIDING || state == State.HIDDEN) {
                show().scheduleHide();
            } else {
                hide();
            }
        }
    };
}
