/*
 * An ImageView that dims everything outside a focus rectangle and can draw a border around it,
 * solid when selected and dashed otherwise. The rectangle is stored as fractions of the view size
 * and scaled by the size cached in onSizeChanged on each draw. The constructors read styled
 * attributes, and setFocusRegion and setDimColor invalidate the view.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import slow.actionvideo.slowmotion.R;

public class RegionFocusImageView extends ImageView {

    public RegionFocusImageView(Context context) {
        super(context);
        readStyleAttributes(context, null);
    }

    public RegionFocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
    }

    public RegionFocusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(context, attrs);
    }

    private void readStyleAttributes(Context cxt, AttributeSet attrs) {
        // Defaults are the whole view, with no dimming colour and no border.
        TypedArray ta = cxt.obtainStyledAttributes(attrs, R.styleable.RegionFocusImageView);
        // Fractions of the view size, with 0 to 1 covering the whole width or height.
        focusRegion.left = ta.getFloat(R.styleable.RegionFocusImageView_focusLeft, 0);
        focusRegion.top = ta.getFloat(R.styleable.RegionFocusImageView_focusTop, 0);
        focusRegion.right = ta.getFloat(R.styleable.RegionFocusImageView_focusRight, 1);
        focusRegion.bottom = ta.getFloat(R.styleable.RegionFocusImageView_focusBottom, 1);
        focusBorderColor = ta.getColor(R.styleable.RegionFocusImageView_focusBorderColor, 0);
        focusBorderWidth = ta.getDimensionPixelSize(R.styleable.RegionFocusImageView_focusBorderWidth, 0);
        focusBorderDashWidth = ta.getDimensionPixelSize(R.styleable.RegionFocusImageView_focusDashWidth, 0);
        focusBorderDashGap = ta.getDimensionPixelSize(R.styleable.RegionFocusImageView_focusDashGap, 0);
        dimColor = ta.getColor(R.styleable.RegionFocusImageView_focusDimColor, 0);
        ta.recycle();
    }

    /**
     * Zero until the first size change, so the focus rectangle has no area before layout.
     */
    private int viewWidth;
    private int viewHeight;
    private RectF focusRegion = new RectF(0, 0, 1, 1);
    private int focusBorderColor = 0;
    private int focusBorderWidth = 0;
    private int focusBorderDashWidth = 0;
    private int focusBorderDashGap = 0;
    private int dimColor = 0;

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        this.viewWidth = w;
        this.viewHeight = h;
        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (focusRegion == null) {
            return;
        }

        canvas.save();

        Path dimPath = new Path();
        // For example, a region of 0.25, 0.25, 0.75, 0.75 in a 400x200 view gives 100, 50, 300,
        // 150.
        RectF focusRect = new RectF(Math.round(focusRegion.left * viewWidth), Math.round(focusRegion.top * viewHeight), Math.round(focusRegion.right * viewWidth), Math.round(focusRegion.bottom * viewHeight));
        // The outer rectangle is clockwise and the focus rectangle counter-clockwise, and with
        // even-odd fill the focus area is a hole, so only the area around it is dimmed. A dim
        // colour of 0 is fully transparent.
        dimPath.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CW);
        dimPath.addRect(focusRect, Path.Direction.CCW);
        dimPath.setFillType(Path.FillType.EVEN_ODD);

        Paint dimPaint = new Paint();
        dimPaint.setColor(dimColor);
        dimPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(dimPath, dimPaint);

        // draw focus border
        if (focusBorderWidth > 0) {
            Paint focusPaint = new Paint();
            focusPaint.setStrokeWidth(focusBorderWidth);
            focusPaint.setStrokeCap(Paint.Cap.ROUND);
            focusPaint.setStrokeJoin(Paint.Join.ROUND);
            // A dash is used only when the view is not selected and either dash length or gap is
            // positive.
            if (!isSelected() && (focusBorderDashWidth > 0 || focusBorderDashGap > 0)) {
                float[] intervals = {focusBorderDashWidth, focusBorderDashGap};
                focusPaint.setPathEffect(new DashPathEffect(intervals, 0));
            }
            focusPaint.setColor(focusBorderColor);
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setAntiAlias(true);
            focusPaint.setDither(true);
            // The stroke is centred on the rectangle's edge, so half the border width falls inside
            // the focus area.
            canvas.drawRect(focusRect, focusPaint);
        }

        canvas.restore();
    }

    /**
     * Returns the live RectF, so a caller's edits show on the next draw without invalidate.
     */
    public RectF getFocusRegion() {
        return focusRegion;
    }

    public void setFocusRegion(RectF rect) {
        // Copies the values into the existing RectF; null resets the region to the whole view.
        focusRegion.set((rect == null) ? new RectF(0, 0, 1, 1) : rect);
        invalidate();
    }

    public int getFocusBorderColor() {
        return focusBorderColor;
    }

    public int getFocusBorderWidth() {
        return focusBorderWidth;
    }

    public int getFocusBorderDashWidth() {
        return focusBorderDashWidth;
    }

    public int getFocusBorderDashGap() {
        return focusBorderDashGap;
    }

    public int getDimColor() {
        return dimColor;
    }

    public void setDimColor(int color) {
        dimColor = color;
        invalidate();
    }
}
