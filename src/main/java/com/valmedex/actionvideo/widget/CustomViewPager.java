/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch handlers
 * return false, so the pager neither intercepts nor consumes touches and they go to its children.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    /**
     * Takes effect on the next touch event; the current page is not changed.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
