/*
 * A RelativeLayout that places a playhead child horizontally at a fraction of its padded inner
 * width. The child is looked up by id once inflation finishes. Each layout pass centres it on x =
 * paddingStart + fraction × innerWidth. Setting the fraction clamps it to 0..1 and requests a new
 * layout.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import slow.actionvideo.slowmotion.R;

public class ClipContainerView extends RelativeLayout {
    /**
     * At 0 the playhead sits on the start padding edge; at 1 it sits on the end padding edge.
     */
    private float playheadFraction = 0;
    private View playheadView = null;

    public ClipContainerView(Context context) {
        super(context, null);
    }

    public ClipContainerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ClipContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If no child has this id the field stays null and onLayout leaves positioning alone.
        playheadView = findViewById(R.id.timeline_playhead_container);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (playheadView != null) {
            float halfWidth = 0.5f * playheadView.getMeasuredWidth();
            // Subtracting half the measured width centres the playhead view on the computed x.
            float x = computePlayheadX(left, right) - halfWidth;
            playheadView.setX(x);
        }
    }

    private float computePlayheadX(int left, int right) {
        // Example: left 0, right 1000 and 20 padding on each side give a width of 960. A fraction
        // of 0.5 then gives 480 + 20 = 500.
        int width = (right - getPaddingEnd()) - left - getPaddingStart();
        return (width * 1.0f) * playheadFraction + getPaddingStart();
    }

    public float getPlayheadCenterX() {
        // This uses the same formula with the view's current bounds, giving the centre in this
        // view's own coordinates.
        return computePlayheadX(getLeft(), getRight());
    }

    public float getPlayheadPosition() {
        return playheadFraction;
    }

    public void setPlayheadPosition(float fraction) {
        // Out-of-range values are clamped: 1.3 is stored as 1.0 and -0.2 as 0.
        playheadFraction = Math.min(Math.max(fraction, 0.0f), 1.0f);
        requestLayout();
    }

    public void setPlayheadVisible(boolean visible) {
        playheadView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public int getInnerWidth() {
        return getWidth() - getPaddingEnd() - getPaddingStart();
    }

    public View getPlayheadView() {
        return playheadView;
    }
}
