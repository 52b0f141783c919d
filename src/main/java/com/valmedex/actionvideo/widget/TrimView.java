/*
 * Keeps its own start and end, copied from the Referrer by setReferrer and then moved by drags; a
 * later setReferrer replaces whatever was dragged. onLayout turns both times into x positions
 * through toX, placing the frame between them and a handle just outside each edge. onTouchEvent
 * grabs a handle on down through hitHandle, moves it through moveHandle until up or cancel, and
 * shifts every other event into the clip area's coordinates for its listener. Nothing is shown or
 * draggable until both setScaler and setReferrer have been called.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import slow.actionvideo.slowmotion.R;

/**
 * A trim bar laid over a ClipContainerView: a frame around the kept range with a handle on each
 * side. Times are in microseconds and map to the clip area's inner width through the scaler
 * (DisplayScale.scale = microseconds per pixel). Dragging a handle moves its side of the range,
 * kept within [min, max] and never past the other side; touches elsewhere go to the clip area's
 * touch listener.
 */
public class TrimView extends FrameLayout {

    /** The range to show: start..end within min..max, and whether the handles show. */
    public static final class Referrer {
        final long start;
        final long end;
        final long min;
        final long max;
        final long leftHalfTransitionUs;
        final long rightHalfTransitionUs;
        final boolean indicatorShown;

        public Referrer(long start, long end, long min, long max, long leftHalfTransitionUs,
                        long rightHalfTransitionUs, boolean indicatorShown) {
            this.start = start;
            this.end = end;
            this.min = min;
            this.max = max;
            this.leftHalfTransitionUs = leftHalfTransitionUs;
            this.rightHalfTransitionUs = rightHalfTransitionUs;
            this.indicatorShown = indicatorShown;
        }
    }

    /**
     * One handle's drag: onTrackingStarted when the drag starts, onValueChanged for each new
     * value, onTrackingStopped with the last value when the finger lifts.
     */
    public interface OnValueChangeListener {
        void onValueChanged(long value);

        void onTrackingStarted();

        void onTrackingStopped(long value);
    }

    /** The selected handle: the one last dragged, until resetIndicator. */
    public enum IndicatorSide {
        NONE, LEFT, RIGHT;

        public boolean is(IndicatorSide side) {
            return this == side;
        }

        public boolean isNot(IndicatorSide side) {
            return this != side;
        }
    }

    public final View trimBoundaryView;
    /**
     * Kept so a caller can put the frame's original drawable back after
     * setTrimBoundaryViewBackground.
     */
    public final Drawable defaultBoundaryBackground;
    private final View leftHandle;
    private final View rightHandle;
    private final int handleWidth;
    /**
     * The reach beyond a handle's own bounds within which a touch still grabs it.
     */
    private final int touchSlop;

    private ClipContainerView clipArea;
    private View.OnTouchListener clipTouchListener;
    private OnValueChangeListener leftListener;
    private OnValueChangeListener rightListener;
    private DisplayScale scaler;
    private Referrer referrer;
    /**
     * The working range: reset from the Referrer by setReferrer and changed by drags, never
     * written back to the Referrer.
     */
    private long start;
    private long end;
    /** The handle being dragged, or null. */
    private View dragging;

    public TrimView(Context context) {
        this(context, null);
    }

    public TrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        handleWidth = Math.round(12 * density);
        touchSlop = Math.round(12 * density);

        trimBoundaryView = new View(context);
        trimBoundaryView.setBackgroundResource(R.drawable.trim_boundary);
        defaultBoundaryBackground = trimBoundaryView.getBackground();
        leftHandle = new View(context);
        leftHandle.setBackgroundResource(R.drawable.trim_handle);
        rightHandle = new View(context);
        rightHandle.setBackgroundResource(R.drawable.trim_handle);
        // Added after the frame, so the handles draw on top of it.
        addView(trimBoundaryView);
        addView(leftHandle);
        addView(rightHandle);
    }

    /** Lays the bar over clipArea; touches off the handles go to clipTouchListener. */
    public void attachClipArea(ClipContainerView clipArea, View.OnTouchListener clipTouchListener) {
        this.clipArea = clipArea;
        this.clipTouchListener = clipTouchListener;
        // The origin of the time axis depends on where the clip area sits, so positions must be
        // recomputed.
        requestLayout();
    }

    public void setLeftOnValueChangeListener(OnValueChangeListener listener) {
        leftListener = listener;
    }

    public void setRightOnValueChangeListener(OnValueChangeListener listener) {
        rightListener = listener;
    }

    public void setScaler(DisplayScale scaler) {
        this.scaler = scaler;
        requestLayout();
    }

    public void setReferrer(Referrer referrer) {
        this.referrer = referrer;
        start = referrer.start;
        end = referrer.end;
        setIndicatorVisible(referrer.indicatorShown);
        requestLayout();
    }

    /** Shows or hides the handles; hidden handles cannot be dragged. */
    public void setIndicatorVisible(boolean visible) {
        // Both handles are always toggled together. That is why hitHandle can check only the left
        // handle's visibility.
        leftHandle.setVisibility(visible ? VISIBLE : INVISIBLE);
        rightHandle.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setTrimBoundaryViewBackground(Drawable background) {
        trimBoundaryView.setBackground(background);
    }

    public IndicatorSide getSelectedIndicatorSide() {
        // Selection is the handles' View selected state, set when a drag starts; the left handle
        // is checked first.
        if (leftHandle.isSelected()) {
            return IndicatorSide.LEFT;
        }
        return rightHandle.isSelected() ? IndicatorSide.RIGHT : IndicatorSide.NONE;
    }

    /** Drops the handle selection. */
    public void resetIndicator() {
        leftHandle.setSelected(false);
        rightHandle.setSelected(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        // Until a scaler with a positive scale and a Referrer are set, all three children collapse
        // to empty rects and nothing shows.
        if (scaler == null || referrer == null || scaler.scale <= 0) {
            trimBoundaryView.layout(0, 0, 0, 0);
            leftHandle.layout(0, 0, 0, 0);
            rightHandle.layout(0, 0, 0, 0);
            return;
        }
        // For example, with scale 10,000 us per pixel and origin 20, start 1,000,000 gives x 120
        // and end 3,000,000 gives x 320. The handles then span 120-handleWidth..120 and
        // 320..320+handleWidth.
        int startX = Math.round(toX(start));
        int endX = Math.round(toX(end));
        trimBoundaryView.layout(startX, 0, endX, height);
        leftHandle.layout(startX - handleWidth, 0, startX, height);
        rightHandle.layout(endX, 0, endX + handleWidth, height);
    }

    /** Where time 0 is, in this view: the clip area's inner left edge. */
    private float originX() {
        if (clipArea == null) {
            // Without a clip area, time 0 sits at this view's own start padding.
            return getPaddingStart();
        }
        return clipOffsetX() + clipArea.getPaddingStart();
    }

    /** The clip area's left edge in this view's coordinates. */
    private float clipOffsetX() {
        int[] mine = new int[2];
        int[] clip = new int[2];
        getLocationInWindow(mine);
        clipArea.getLocationInWindow(clip);
        // Both locations are taken in window coordinates, so the difference holds however many
        // parents lie between the two views. It is computed afresh on each call, so it follows the
        // clip area as it moves.
        return clip[0] - mine[0];
    }

    private float toX(long timeUs) {
        // scale is microseconds per pixel, so dividing gives pixels.
        return originX() + (float) (timeUs / scaler.scale);
    }

    private long toTime(float x) {
        // The inverse of toX, truncated toward zero by the cast to long.
        return (long) ((x - originX()) * scaler.scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only x decides which handle is hit; the touch's y is ignored.
                dragging = hitHandle(event.getX());
                if (dragging != null) {
                    resetIndicator();
                    dragging.setSelected(true);
                    // Stops an enclosing scroller from taking over the gesture while a handle is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    OnValueChangeListener listener = listenerOf(dragging);
                    if (listener != null) {
                        listener.onTrackingStarted();
                    }
                    // Consuming the down makes the rest of the gesture come back to this view.
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    moveHandle(toTime(event.getX()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    OnValueChangeListener listener = listenerOf(dragging);
                    // Read before dragging is cleared, this reports the last clamped value, not
                    // where the finger lifted.
                    long value = dragging == leftHandle ? start : end;
                    dragging = null;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (listener != null) {
                        listener.onTrackingStopped(value);
                    }
                    return true;
                }
                break;
        }

        // Every event not used by a drag, including a down that missed both handles, goes to the
        // clip area's listener. It is sent as a copy shifted left by the clip area's offset, so x
        // is measured from the clip area's edge. The copy is recycled afterwards, and the
        // listener's answer decides whether this view gets the rest of the gesture.
        if (dragging == null && clipArea != null && clipTouchListener != null) {
            MotionEvent clipEvent = MotionEvent.obtain(event);
            clipEvent.offsetLocation(-clipOffsetX(), 0);
            boolean handled = clipTouchListener.onTouch(clipArea, clipEvent);
            clipEvent.recycle();
            return handled;
        }
        return false;
    }

    /** The visible handle under x, the nearer one when both are in reach. */
    private View hitHandle(float x) {
        if (scaler == null || referrer == null || leftHandle.getVisibility() != VISIBLE) {
            return null;
        }
        float leftDistance = distance(x, leftHandle);
        float rightDistance = distance(x, rightHandle);
        // At density 3 the slop is 36 px, so a finger 30 px left of the left handle still grabs
        // it.
        if (Math.min(leftDistance, rightDistance) > touchSlop) {
            return null;
        }
        // A tie goes to the left handle, for example when start equals end and the finger lands
        // where the two handles meet.
        return leftDistance <= rightDistance ? leftHandle : rightHandle;
    }

    private static float distance(float x, View handle) {
        if (x < handle.getLeft()) {
            return handle.getLeft() - x;
        }
        // A touch inside the handle is at distance 0.
        return x > handle.getRight() ? x - handle.getRight() : 0;
    }

    private OnValueChangeListener listenerOf(View handle) {
        return handle == leftHandle ? leftListener : rightListener;
    }

    private void moveHandle(long timeUs) {
        long value;
        if (dragging == leftHandle) {
            // The left side is held within [min, end], so it may reach end and leave an empty
            // range. For example, with min 0 and the finger at -200,000 us, it stops at 0.
            value = Math.max(referrer.min, Math.min(timeUs, end));
            // An unchanged value skips both the layout and the listener, so holding a handle
            // against its limit sends no repeated calls.
            if (value == start) {
                return;
            }
            start = value;
        } else {
            // The right side mirrors the left: it is held within [start, max].
            value = Math.min(referrer.max, Math.max(timeUs, start));
            if (value == end) {
                return;
            }
            end = value;
        }
        requestLayout();
        OnValueChangeListener listener = listenerOf(dragging);
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
