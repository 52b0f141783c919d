/*
 * Draws one dot per page and moves the highlight as the pager reports selections through
 * pageChangeListener, which the caller must register on viewPager. createIndicators needs
 * viewPager and looping set first, and it has to run again whenever the page count changes.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import slow.actionvideo.slowmotion.R;

/**
 * A row of dots under a ViewPager, the selected page's dot highlighted. With looping set, the
 * pager's two wrap-around pages get no dot of their own.
 */
public class CircleIndicator extends LinearLayout {
    public ViewPager viewPager;
    public boolean looping;
    /** Index of the highlighted dot, -1 for none. */
    public int lastPosition = -1;
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void createIndicators() {
        removeAllViews();
        int pages = viewPager.getAdapter().getCount();
        // A single page keeps its dot even with looping set, because there are no wrap pages to
        // subtract.
        int count = looping && pages > 1 ? pages - 2 : pages;
        // Each dot is 8 dp square, with a margin of half a dot on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(R.drawable.indicator_dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
    }

    private void select(int position) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // With looping, pager position 1 is dot 0. For 3 dots, position 0 gives ((-1)%3+3)%3 = 2,
        // the last dot, and position 4 gives 0, the first.
        int index = looping ? ((position - 1) % count + count) % count : position;
        // lastPosition survives createIndicators, so it is range-checked against the current dots
        // before being cleared.
        if (lastPosition >= 0 && lastPosition < count) {
            getChildAt(lastPosition).setSelected(false);
        }
        getChildAt(index).setSelected(true);
        lastPosition = index;
    }
}
