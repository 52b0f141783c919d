package com.valmedex.actionvideo.page.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Base of overlays that fade views in and out. The listeners keep state in step with the running
 * fade: a fade-in makes the view visible when it starts, a fade-out makes it invisible when it
 * ends. A fade cut short by the next one leaves the state to that one.
 */
public abstract class FadeOverlay {
    public enum State { VISIBLE, SHOWING, HIDING, HIDDEN }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final TimeInterpolator showInterpolator = new DecelerateInterpolator();
    protected final TimeInterpolator hideInterpolator = new AccelerateInterpolator();
    public State state = State.VISIBLE;

    protected final class FadeInListener extends AnimatorListenerAdapter {
        private final View view;
        private boolean cancelled;

        public FadeInListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
            view.setVisibility(View.VISIBLE);
            state = State.SHOWING;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                state = State.VISIBLE;
            }
        }
    }

    protected final class FadeOutListener extends AnimatorListenerAdapter {
        private final View view;
        private boolean cancelled;

        public FadeOutListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
            state = State.HIDING;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                view.setVisibility(View.INVISIBLE);
                state = State.HIDDEN;
            }
        }
    }
}
