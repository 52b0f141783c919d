/*
 * A RelativeLayout whose empty dispatch overrides keep selected and pressed state from reaching
 * its children; the layout's own state still changes.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TrackClipView extends RelativeLayout
{
    public TrackClipView(Context context)
    {
        this(context, null, 0);
    }

    public TrackClipView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TrackClipView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Leaving out the super call is what stops the state from passing to child views.
     */
    @Override
    public void dispatchSetSelected(boolean selected)
    {
    }

    @Override
    public void dispatchSetPressed(boolean pressed)
    {
    }
}
