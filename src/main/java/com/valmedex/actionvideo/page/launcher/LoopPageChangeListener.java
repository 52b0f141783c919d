/*
 * Keeps a pager with wrap pages looping. It starts on page 1, and whenever scrolling comes to rest
 * on page 0 or on the last page, it silently jumps to the real page that wrap page mirrors. Every
 * event is passed on to delegate with positions shifted down by one. The delegate therefore sees
 * item indexes, with -1 and the item count standing for the wrap pages.
 */
package com.valmedex.actionvideo.page.launcher;

import android.support.v4.view.ViewPager;

public final class LoopPageChangeListener implements ViewPager.OnPageChangeListener {

    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    ViewPager.OnPageChangeListener delegate;

    ViewPager viewPager;

    public LoopPageChangeListener(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The pager must already have its adapter, or page 1 cannot be selected.
        this.viewPager.setCurrentItem(1, false);
    }

    @Override
    public void onPageSelected(int position) {
        if (delegate != null) {
            delegate.onPageSelected(position - 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            // The page is read when the pager goes idle, not when the posted jump runs.
            final int currentItem = viewPager.getCurrentItem();
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // jump from a wrap-around page to the real page it mirrors
                    int last = viewPager.getAdapter().getCount() - 1;
                    // With 4 pages, last is 3: page 0 jumps to 2 and page 3 jumps to 1.
                    if (currentItem == 0) {
                        viewPager.setCurrentItem(last - 1, false);
                    } else if (currentItem == last) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }, 20);
        }
        // The delegate gets the idle state at once, before the posted jump runs.
        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (delegate != null) {
            delegate.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    }

}
