/*
 * A ViewPager that uses reflection to swap in a decelerating scroller that stretches 200 ms
 * scrolls to 1000 ms. If the reflection fails, the stack trace is printed and the default scroller
 * stays. @Keep keeps the class from being removed or renamed by code shrinking.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

@Keep
public class SmoothViewPager extends ViewPager
{

    public SmoothViewPager(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        setMyScroller();
    }

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void setMyScroller()
    {
        try
        {
            Class<?> viewPager = ViewPager.class;
            // The private field name must match the ViewPager class in use; if it does not,
            // getDeclaredField throws and the catch below leaves the default scroller.
            Field scroller = viewPager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new DecelerateScroller(getContext()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scroller with custom duration
     */
    public final class DecelerateScroller extends Scroller
    {

        public DecelerateScroller(Context context)
        {
            // The decelerate interpolator makes each scroll slow down as it nears its end.
            super(context, new DecelerateInterpolator());
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Replace a 200 ms duration with 1000 ms, keep any other
            super.startScroll(startX, startY, dx, dy, duration == 200 ? 1000 : duration);
        }
    }
}
