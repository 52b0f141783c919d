/*
 * Supplies the launcher banner pages from a fixed list of BannerItems, each shown as a title, an
 * optional description and an action link. When there is more than one item, an extra wrap page is
 * added at each end so the pager can loop. Page p shows item p-1, page 0 repeats the last item and
 * the final page repeats the first. LauncherActivity reads items directly to pick each page's
 * background.
 */
package com.valmedex.actionvideo.page.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import slow.actionvideo.slowmotion.R;

class LauncherPagerAdapter extends PagerAdapter {

    static final String TAG = LauncherPagerAdapter.class.getSimpleName();
    private final Context context;
    /**
     * The list order sets the page order, and LauncherActivity indexes it by item position.
     */
    final ArrayList<BannerItem> items = new ArrayList<>();

    LauncherPagerAdapter(Context context) {
        this.context = context;

        this.items.add(new BannerItem(R.string.launcher_item_4_title, true,
                R.string.launcher_item_4_description, R.string.launcher_item_4_action,
                " ",
                R.drawable.launcher_bg_04));
        this.items.add(new BannerItem(R.string.launcher_item_5_title, false,
                0, R.string.launcher_item_5_action,
                " ",
                R.drawable.launcher_bg_05));
    }

    // two extra wrap-around pages let the pager loop
    @Override
    public int getCount() {
        // A single item gets one page with no wrap pages. Two items give 4 pages: wrap, item 0,
        // item 1, wrap.
        return items.size() == 1 ? 1 : items.size() + 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.viewpager_launcher_banner_item, container, false);
        container.addView(view);

        // Maps the pager position to an item index. With 2 items, pages 0..3 show items 1, 0, 1,
        // 0.
        int position_item = position - 1;

        if (position_item < 0) {
            position_item = this.items.size() - 1;
        } else if (position_item >= this.items.size()) {
            position_item = 0;
        }

        final BannerItem item = items.get(position_item);

        TextView titleView = (TextView) view.findViewById(R.id.launcher_banner_item_title);
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels, so the
        // size is not scaled twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(item.large ? R.dimen.launcher_banner_title_text_large_size : R.dimen.launcher_banner_title_text_size));
        titleView.setText(item.titleRes);
        TextView descriptionView = (TextView) view.findViewById(R.id.launcher_banner_item_description);
        // A descriptionRes of 0 means the item has no description, so the view is hidden.
        if (item.descriptionRes > 0) {
            descriptionView.setText(item.descriptionRes);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        TextView actionView = (TextView) view.findViewById(R.id.launcher_banner_item_action);
        actionView.setText(item.actionRes);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link opens whatever handles ACTION_VIEW for the item's parsed targetUri.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, item.targetUri));
                } catch (ActivityNotFoundException e) {
                    // nothing can open this link; leave the banner as it is
                }
            }
        });

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The inflated view itself is the page key returned by instantiateItem, so it is removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Immutable resource ids and link for one banner page; targetUri is parsed once, at
     * construction.
     */
    static final class BannerItem {
        final int titleRes;
        final boolean large;
        final int descriptionRes;
        final int actionRes;
        final Uri targetUri;
        final int backgroundRes;

        private BannerItem(int titleRes, boolean large, int descriptionRes, int actionRes,
                           String targetUri, int backgroundRes) {
            this.titleRes = titleRes;
            this.large = large;
            this.descriptionRes = descriptionRes;
            this.actionRes = actionRes;
            this.targetUri = Uri.parse(targetUri);
            this.backgroundRes = backgroundRes;
        }
    }
}
