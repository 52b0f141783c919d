/*
 * A SeekBar whose progress bar is drawn in code once applyProgressDrawable is called. It draws a
 * grey base line, a short tick at each step when segments are on, a taller mark at baseProgress,
 * and a line in the main colour from that mark to the current progress. The setters only store
 * values; the drawable reads them on each draw, so they show on the next redraw. On KitKat and
 * older, every constructor sets the thumb offset to half the thumb width.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import slow.actionvideo.slowmotion.R;

public class MarkedSeekBar extends SeekBar {
    private int markHeight = 10;
    /**
     * The progress value where the tall mark sits and where the coloured line starts.
     */
    private int baseProgress = 50;
    private int strokeWidth = getResources().getDimensionPixelSize(R.dimen.progress_stroke_width);
    private boolean drawSegments = false;

    private static final int greyColor = Color.GRAY;
    private static final int tickColor = Color.parseColor("#C8C8C8");
    private final int progressColor;

    public MarkedSeekBar(Context context)
    {
        super(context);
        this.progressColor = getResources().getColor(R.color.app_main_blue);
        centerThumbOffset();
    }

    public MarkedSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.progressColor = getResources().getColor(R.color.app_main_blue);
        centerThumbOffset();
    }

    public MarkedSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.progressColor = getResources().getColor(R.color.app_main_blue);
        centerThumbOffset();
    }

    /**
     * Only on KitKat or older, and only when the offset is not already half the thumb's intrinsic
     * width.
     */
    private void centerThumbOffset() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Workaround for thumb offset.
            Drawable thumb = getThumb();
            if (thumb != null && getThumbOffset() != thumb.getIntrinsicWidth() / 2) {
                setThumbOffset(thumb.getIntrinsicWidth() / 2);
            }
        }
    }

    public void setBaseMarkHeight(int markHeight)
    {
        this.markHeight = markHeight;
    }

    public void setBaseProgress(int baseProgress)
    {
        this.baseProgress = baseProgress;
    }

    public void setStrokeWidth(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }

    public void setIsDrawSegment(boolean drawSegments)
    {
        this.drawSegments = drawSegments;
    }

    /**
     * The drawable ignores alpha and colour filters, so those calls on it have no effect.
     */
    public final void applyProgressDrawable()
    {
        setProgressDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float progressLineEnd = 0, baseLineStart = 0;
                float width = getWidth() - getPaddingStart() - getPaddingEnd();
                // The line runs along the vertical middle of the content area inside the padding.
                float height = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
                Paint p = new Paint();
                p.setStrokeWidth(strokeWidth);
                // draw grey base line
                p.setColor(greyColor);
                canvas.drawLine(0, height, width, height, p);
                p.setColor(tickColor);
                int currProgress = 0;
                // Each step advances width/getMax pixels. For example, width 500 and max 100 give
                // 5 px steps and 101 positions for progress 0 to 100. Comparing rounded values
                // keeps float drift from dropping the final position.
                for (float currX = 0; Math.round(currX) <= Math.round(width); currX += (width / getMax())) {
                    if (currProgress != baseProgress) {
                        // progressLineEnd is only recorded away from the base mark; when progress
                        // equals baseProgress, no coloured line is drawn.
                        if (currProgress == getProgress()) {
                            progressLineEnd = currX;
                        }
                        if (drawSegments) {
                            canvas.drawLine(currX, height, currX + strokeWidth, height, p);
                        }
                    } else {
                        baseLineStart = currX;
                        canvas.drawLine(currX, height - markHeight, currX, height + markHeight, p);
                    }
                    currProgress++;
                }
                // Draw the progress line from the base mark to the current progress
                p.setColor(progressColor);
                if (baseProgress != getProgress()) {
                    // The start is moved half a stroke off the mark, toward the progress side. The
                    // halving is integer division, so a stroke of 5 moves it by 2.
                    canvas.drawLine(
                            getProgress() > baseProgress ? baseLineStart + Math.round(strokeWidth / 2) : baseLineStart - Math.round(strokeWidth / 2),
                            height,
                            progressLineEnd,
                            height,
                            p);
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        });
    }
}
