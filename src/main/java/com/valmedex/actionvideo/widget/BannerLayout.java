/*
 * Shows one image in an inner container and replaces it with another by an instant swap, a
 * crossfade or a slide. showImage adds the incoming ImageView to the container. relayout then
 * sizes both views to the layout's width and sets the incoming one's start position and alpha for
 * the mode. Animations bring the incoming view in while the outgoing one fades or slides away.
 * When the incoming animation ends, the swap listener promotes that view to current and clears the
 * transitioning flag. An image requested mid-transition waits in the pending fields and is shown
 * at that point; layout size changes and mode changes re-run relayout.
 */
package com.valmedex.actionvideo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torletro.util.VideoSize;

import slow.actionvideo.slowmotion.R;

/**
 * A simple container used to layout one or more images along with transition support
 */
public class BannerLayout extends LinearLayout implements View.OnLayoutChangeListener {
    private static final String TAG = BannerLayout.class.getSimpleName();
    /**
     * true if a transition is already in progress
     */
    private boolean transitioning = false;
    /**
     * retain pending drawable if settle image while transitioning
     */
    private Drawable pendingDrawable = null;
    /**
     * retain pending transition mode if settle image while transitioning
     */
    private int pendingTransitionMode = 0;
    /**
     * RelativeLayout container to host both the image views
     */
    private final RelativeLayout container;
    /**
     * duration used when animating the image transitions
     */
    private long transitionDuration;
    /**
     * transition mode, which currently support crossfading, sliding RTL, and sliding LTR
     */
    private int transitionMode;
    /**
     * current image view
     */
    private ImageView currentImage;
    /**
     * new image view, used during the transitions
     */
    private ImageView nextImage;
    /**
     * screen width used when container has not been laid out yet
     */
    private final int containerWidth;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The container is built with the same attrs and defStyleAttr as this layout and is its
        // first child.
        container = new RelativeLayout(context, attrs, defStyleAttr);
        addView(container);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerLayout, defStyleAttr, 0);
        // The duration is in milliseconds (default 1000). Mode 0 is an instant swap, 1 a crossfade,
        // 2 a slide out to the left, 3 a slide out to the right. Any other value falls back to 0.
        transitionDuration = a.getInteger(R.styleable.BannerLayout_bannerDuration, 1000);
        switch (a.getInteger(R.styleable.BannerLayout_bannerMode, 0)) {
            case 0:
                transitionMode = 0;
                break;
            case 1:
                transitionMode = 1;
                break;
            case 2:
                transitionMode = 2;
                break;
            case 3:
                transitionMode = 3;
                break;
            default:
                transitionMode = 0;
        }
        Drawable src = a.getDrawable(R.styleable.BannerLayout_bannerDrawable);

        // The initial image view also gets the layout's attrs and style. Until the first showImage
        // it is the container's only child.
        currentImage = new ImageView(context, attrs, defStyleAttr);
        currentImage.setImageDrawable(src);

        container.addView(currentImage);
        a.recycle();

        // In edit mode no display is queried; the width falls back to 1080 pixels and no
        // layout-change listener is added.
        if (!isInEditMode()) {
            addOnLayoutChangeListener(this);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Full display width in pixels, used by fitToContainer while this layout still reports
            // a width of 0.
            containerWidth = metrics.widthPixels;
        }
        else {
            containerWidth = 1080;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        VideoSize size = new VideoSize(right - left, bottom - top);
        VideoSize oldSize = new VideoSize(oldRight - oldLeft, oldBottom - oldTop);

        // relayout runs only when the new and old bounds, taken as VideoSize values, differ.
        if (!size.equals(oldSize)) {
            relayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Removing before adding leaves exactly one registration, even though the constructor
            // already added the listener.
            removeOnLayoutChangeListener(this);
            addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeOnLayoutChangeListener(this);
        // Dropping the queued image means the swap listener of a transition still running will not
        // start another one after detach.
        pendingDrawable = null;
    }

    public void setTransitionDuration(long transitionDuration) {
        // The duration is read only when showImage starts a transition, so a running animation
        // keeps its old duration.
        this.transitionDuration = transitionDuration;
    }

    public void setTransitionMode(int transitionMode) {
        if (this.transitionMode != transitionMode) {
            this.transitionMode = transitionMode;
            // relayout resets x and alpha of both views, so it is skipped mid-transition to leave
            // animating views where they are.
            if (!transitioning)
                relayout();
        }
    }

    public final void showImage(Drawable drawable, int transitionMode) {
        // Only the latest request made during a transition is kept; earlier queued drawables and
        // modes are overwritten.
        if (transitioning) {
            pendingDrawable = drawable;
            pendingTransitionMode = transitionMode;
        }
        else {
            this.transitionMode = transitionMode;
            // The incoming view must be in the container before relayout, which sizes it and moves
            // it to its start position for the mode.
            setupPendingImage(drawable);
            relayout();

            // Set before the animations start, so any showImage call until the swap listener runs
            // is queued rather than started.
            transitioning = true;

            switch (this.transitionMode) {
                case 0:
                    // instant swap
                    crossFade(0);
                    break;
                case 1:
                    crossFade(transitionDuration);
                    break;
                case 2:
                    // The outgoing view slides to x = -width while the incoming one, which
                    // relayout placed at x = its own width, slides to 0. For example, at width
                    // 1080 the incoming view moves from 1080 to 0.
                    currentImage.clearAnimation();
                    currentImage
                            .animate()
                            .x(-getWidth())
                            .setDuration(transitionDuration)
                            .setListener(createRemoveListener(currentImage))
                            .start();
                    nextImage.clearAnimation();
                    nextImage
                            .animate()
                            .x(0)
                            .setDuration(transitionDuration)
                            .setListener(createSwapListener(nextImage))
                            .start();
                    break;
                case 3:
                    // This mirrors mode 2: the outgoing view slides to +width, and the incoming
                    // one moves from -width to 0.
                    currentImage.clearAnimation();
                    currentImage
                            .animate()
                            .x(getWidth())
                            .setDuration(transitionDuration)
                            .setListener(createRemoveListener(currentImage))
                            .start();
                    nextImage.clearAnimation();
                    nextImage
                            .animate()
                            .x(0)
                            .setDuration(transitionDuration)
                            .setListener(createSwapListener(nextImage))
                            .start();
                    break;
                default:
                    break;
            }
        }
    }

    private void setupPendingImage(Drawable drawable) {
        // A new ImageView is made for each transition, without attrs. addView gives it default
        // layout params, which fitToContainer then overwrites.
        nextImage = new ImageView(getContext());
        nextImage.setImageDrawable(drawable);
        container.addView(nextImage);
    }

    private void relayout() {
        fitToContainer(currentImage);
        fitToContainer(nextImage);

        // The size starts from the container's current params and only ever rises, so the
        // container never shrinks. For example, it stays 1080x600 when a later image needs
        // 1080x400.
        int width = container.getLayoutParams().width;
        int height = container.getLayoutParams().height;

        if (currentImage != null) {
            width = Math.max(width, currentImage.getLayoutParams().width);
            height = Math.max(height, currentImage.getLayoutParams().height);
        }

        if (nextImage != null) {
            width = Math.max(width, nextImage.getLayoutParams().width);
            height = Math.max(height, nextImage.getLayoutParams().height);
        }

        if (container.getLayoutParams().width != width || container.getLayoutParams().height != height) {
            container.getLayoutParams().width = width;
            container.getLayoutParams().height = height;
            container.requestLayout();
        }

        // Modes 2 and 3 park the incoming view fully off one side at full alpha. Every other mode
        // stacks it at x 0 with alpha 0, ready for the fade.
        switch (transitionMode) {
            case 2: {
                final ImageView current = this.currentImage;
                final ImageView next = this.nextImage;

                if (current != null) {
                    current.setX(0);
                    current.setAlpha(1.0f);
                }
                if (next != null) {
                    // The view starts one image width to the right so it can slide left into
                    // place.
                    next.setX(next.getLayoutParams().width);
                    next.setAlpha(1.0f);
                }
                break;
            }
            case 3: {
                final ImageView current = this.currentImage;
                final ImageView next = this.nextImage;

                if (current != null) {
                    current.setX(0);
                    current.setAlpha(1.0f);
                }
                if (next != null) {
                    next.setX(-next.getLayoutParams().width);
                    next.setAlpha(1.0f);
                }
                break;
            }
            default: {
                final ImageView current = this.currentImage;
                final ImageView next = this.nextImage;

                if (current != null) {
                    current.setX(0);
                    current.setAlpha(1.0f);
                }
                if (next != null) {
                    next.setX(0);
                    next.setAlpha(0.0f);
                }
                break;
            }
        }

        requestLayout();
    }

    private void fitToContainer(ImageView imageView) {
        if (imageView != null) {
            // Before the first layout getWidth() is 0, so the display width from the constructor
            // is used.
            int width = getWidth() == 0 ? containerWidth : getWidth();
            int height;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable.getIntrinsicWidth() != -1) {
                // The height keeps the drawable's aspect ratio. For example, a 400x200 drawable at
                // width 1080 gives 200 * 1080 / 400 = 540; multiplying first keeps integer
                // precision.
                height = drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth();
            }
            else {
                // A drawable with no intrinsic width (-1), or no drawable at all, takes this
                // layout's current height.
                height = getHeight();
            }

            // requestLayout is called only when the size actually changes, which avoids extra
            // layout passes on repeated relayouts.
            if (imageView.getLayoutParams().width != width || imageView.getLayoutParams().height != height) {
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = height;
                imageView.requestLayout();
            }
        }
    }

    private Animator.AnimatorListener createRemoveListener(final ImageView view) {
        return new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // This removes the outgoing view and clears nextImage; promoting the incoming view
                // to currentImage is left to the swap listener.
                container.removeView(view);
                nextImage = null;
            }
        };
    }

    private Animator.AnimatorListener createSwapListener(final ImageView view) {
        return new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // Promoting the incoming view and clearing the flag before showing the queued
                // image lets showImage start at once rather than queue again.
                currentImage = view;
                transitioning = false;
                if (pendingDrawable != null) {
                    showImage(pendingDrawable, pendingTransitionMode);
                    // The pending fields are cleared after showImage returns; the new transition
                    // reads only its own arguments.
                    pendingDrawable = null;
                    pendingTransitionMode = 0;
                }
            }
        };
    }

    /**
     * A duration of 0 makes both animations finish at once, which gives mode 0 its instant swap.
     * relayout has already stacked the incoming view at alpha 0.
     */
    private void crossFade(long duration) {
        currentImage.clearAnimation();
        currentImage
                .animate()
                .alpha(0)
                .setDuration(duration)
                .setListener(createRemoveListener(currentImage))
                .start();
        nextImage.clearAnimation();
        nextImage
                .animate()
                .alpha(1.0f)
                .setDuration(duration)
                .setListener(createSwapListener(nextImage))
                .start();
    }
}
