/*
 * Presents the upgrade purchase offer as a full-screen dialog fragment: a swipeable pager of
 * feature images with matching indicator dots and a description line, plus purchase, refuse and
 * restore actions. inflateViews builds everything, keeps the pager, the indicators and the text in
 * step through the shared currentPage, and asks BillingManager for the product price to append to
 * the purchase button. Billing results go to the IapPurchaseListener callback and close the
 * dialog. While the fragment is not resumed, closing is recorded in dismissPending and carried out
 * in onResume. A configuration change rebuilds the whole view tree inside the existing root.
 */
package com.valmedex.actionvideo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;
import com.valmedex.actionvideo.util.RestoreListener;
import com.valmedex.actionvideo.util.SkuDetailCallback;

import slow.actionvideo.slowmotion.R;

/**
 * IapDialog
 * 付费去除插页式广告, 水印，以及获取1080p视频分辨率
 *
 */
public final class IapDialog extends BaseDialogFragment {
    /**
     * Marker interface with no methods; an attaching activity that implements it is kept in host
     * until detach.
     */
    public interface IapHost {
    }

    /**
     * Receives outcome events. onPurchased follows a purchase, a restore or an already-upgraded
     * check; onDismissed follows a refusal or a cancel; onPurchaseStep carries each failure step.
     */
    public interface IapPurchaseListener {
        void onPurchased();

        void onDismissed();

        void onPurchaseStep(int step);
    }

    public IapPurchaseListener callback;
    public BillingManager billing = null;
    private IapHost host = null;
    private TextView featureText;
    private ViewPager viewPager;
    private Button purchaseButton;
    private TextView refuseText;
    private TextView restoreText;
    LinearLayout indicatorLayout;
    private ArrayList<View> pages;
    /**
     * Index into pages, kept across re-inflation. Without a 1080p page, index 0 is the
     * no-watermark page rather than the full HD one.
     */
    public int currentPage = 0;
    /**
     * Tracks onResume and onPause. Billing callbacks dismiss directly only while it is true, and
     * otherwise set dismissPending for onResume to act on.
     */
    boolean resumed = false;
    boolean dismissPending = false;
    private View rootView;

    public IapDialog() {
        super();
        // Called in the constructor so the style is already set when the dialog is created.
        setStyle(2, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is configured here, before the content is attached, because requestFeature
        // must precede setting the window content.
        getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.FILL);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inflateViews(inflater, container);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // host stays null for an activity that does not implement IapHost.
        if (activity instanceof IapHost) {
            host = (IapHost) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (host != null) {
            host = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Carries out a dismissal that was requested while paused, now that the fragment is
        // resumed again.
        if (dismissPending) {
            dismiss();
        }
        resumed = true;
    }

    /**
     * Builds the whole content and can run more than once, from onCreateView and again from
     * onConfigurationChanged. Each run recreates the pages, the indicators, the listeners and the
     * price query.
     */
    private void inflateViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.in_app_purchase_dialog, container, false);
        // A click on the root background counts as a refusal.
        rootView.setOnClickListener(refuseClickListener);

        // Cancelling, for example with the back key, is reported the same way as the refuse link:
        // analytics code 5 plus onDismissed.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogAnalytics.trackIapDialogAction(5);

                if (callback != null) {
                    callback.onDismissed();
                }
            }
        };

        featureText = (TextView) rootView.findViewById(R.id.featureTextView);
        { // make all the description text has same height
            TextView sampleText = (TextView) rootView.findViewById(R.id.featureTextView);
            if (sampleText != null) {
                int descriptionStringIds[] = new int[]{
                        R.string.IAP_Upgrade_desc_item1,
                        R.string.IAP_Upgrade_desc_item2,
                        R.string.IAP_Upgrade_desc_item3,
                };
                int descriptionStringHeight[] = new int[descriptionStringIds.length];
                for (int i = 0; i < descriptionStringIds.length; ++i) {
                    String descriptionString = getString(descriptionStringIds[i]);
                    TextView requestText = new TextView(getActivity());
                    requestText.setTypeface(sampleText.getTypeface());
                    requestText.setText(descriptionString);
                    // getTextSize is in pixels, but setTextSize(float) expects scaled pixels, so
                    // the value is divided by scaledDensity; for example, 42 px at a density of 3
                    // becomes 14 sp.
                    float fontSize = sampleText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                    requestText.setTextSize(fontSize);

                    int width = (int) getResources().getDimension(R.dimen.t250dp);
                    // AT_MOST lets the text wrap within the width and UNSPECIFIED leaves the
                    // height free, so getMeasuredHeight reflects the wrapped line count.
                    requestText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    descriptionStringHeight[i] = requestText.getMeasuredHeight();
                }
                int maxStringHeight = descriptionStringHeight[0];
                for (int h : descriptionStringHeight) {
                    maxStringHeight = h > maxStringHeight ? h : maxStringHeight;
                }
                sampleText.setHeight(maxStringHeight);
            }
        }

        updateFeatureText();
        viewPager = (ViewPager) rootView.findViewById(R.id.iapViewPager);
        ImageView view1 = new ImageView(getActivity().getApplicationContext());
        Drawable drawable1 = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.icon_iap_full_hd);
        view1.setImageDrawable(drawable1);
        ImageView view2 = new ImageView(getActivity().getApplicationContext());
        Drawable drawable2 = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.icon_iap_no_water_mark);
        view2.setImageDrawable(drawable2);
        ImageView view3 = new ImageView(getActivity().getApplicationContext());
        Drawable drawable3 = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.icon_iap_no_ads);
        view3.setImageDrawable(drawable3);
        pages = new ArrayList<View>();
        // The full HD page is added only when 1080p encoding is supported, which shifts every
        // later page index down by one; updateFeatureText follows the same mapping.
        if (EncodeCapabilityDetector.is1080Supported()) {
            pages.add(view1);
        }
        pages.add(view2);
        pages.add(view3);
        // Needs pages to be filled first, since one indicator is created per page.
        setupIndicators();
        viewPager.setAdapter(new IapPagerAdapter(pages));
        // Set before the change listener is added, so the initial page does not pass through
        // onPageSelected; setupIndicators has already marked its dot.
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean pageSelected = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (!pageSelected) {
                    pageSelected = true;
                }
                // The indicator layout's tag holds the selected index. Reselecting that index
                // returns early; otherwise the old dot is cleared, the new one is selected, and
                // currentPage and the text are updated. Example: moving from 0 to 1 clears child
                // 0, selects child 1 and sets the tag to 1.
                if (position < indicatorLayout.getChildCount()) {
                    Integer selectedPosition = (Integer) indicatorLayout.getTag();
                    if (selectedPosition != null) {
                        if (selectedPosition.intValue() == position) {
                            return;
                        }
                        View v = indicatorLayout.getChildAt(selectedPosition);
                        if (v != null) {
                            v.setSelected(false);
                        }
                    }
                    View v = indicatorLayout.getChildAt(position);
                    if (v != null) {
                        v.setSelected(true);
                    }
                    currentPage = position;
                    indicatorLayout.setTag(position);
                    updateFeatureText();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The purchase, refuse and restore listeners are field initializers, so they already exist
        // when inflateViews attaches them here.
        purchaseButton = (Button) rootView.findViewById(R.id.purchaseBtn);
        purchaseButton.setOnClickListener(purchaseClickListener);
        refuseText = (TextView) rootView.findViewById(R.id.refuseTextView);
        refuseText.setOnClickListener(refuseClickListener);
        // The underline is OR-ed into the existing paint flags, so flags already set stay in
        // place.
        refuseText.setPaintFlags(refuseText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        restoreText = (TextView) rootView.findViewById(R.id.restoreTextView);
        restoreText.setOnClickListener(restoreClickListener);
        restoreText.setPaintFlags(restoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The price result arrives through skuDetailListener and is appended to the button's
        // current label.
        billing = BillingManager.getInstance();
        BillingManager manager = billing;
        BillingManager.SkuDetailListener skuDetailListener = new BillingManager.SkuDetailListener() {
            @Override
            public void onSuccess(String skuPrice) {
                updatePurchaseText(" ("+skuPrice+")");
            }

            @Override
            public void onFailure() {
                updatePurchaseText("");
            }

            // Posts to the UI thread and skips the update when the fragment has no activity. On
            // success the label gains " (price)"; on failure the empty string leaves the label
            // unchanged.
            private void updatePurchaseText(final String skuPrice) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (purchaseButton != null) {
                                String skuText = purchaseButton.getText() + skuPrice;
                                purchaseButton.setText(skuText);
                            }
                        }
                    });
                }
            }
        };
        // When setup has finished with a non-zero subscriptionState, no query is made and the button
        // keeps its plain text.
        if (manager.disposed && manager.subscriptionState != 0) {
            Integer.valueOf(manager.subscriptionState);
            skuDetailListener.onFailure();
        } else {
            // Queries the single upgrade product, whose price reaches skuDetailListener through
            // SkuDetailCallback.
            ArrayList<String> skus = new ArrayList<>();
            skus.add("upgrade2fullversion");
            manager.queryInventory(skus, new SkuDetailCallback(manager, skuDetailListener, "upgrade2fullversion"));
        }
    }

    /**
     * Finds the clicked dot's index among the indicator children and moves the pager there;
     * onPageSelected then updates the dots and the text.
     */
    private View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < indicatorLayout.getChildCount(); i++)
                if (indicatorLayout.getChildAt(i).equals(v)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
        }
    };

    /**
     * Reports analytics code 3 and starts the purchase flow for the upgrade product; a success
     * reports onPurchased and closes the dialog, now or on the next resume.
     */
    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            DialogAnalytics.trackIapDialogAction(3);

            // purchase
            billing.purchase(getActivity(), new BillingManager.PurchaseListener() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onPurchased();
                    }
                    if (resumed) {
                        dismiss();
                    } else {
                        dismissPending = true;
                    }
                }

                @Override
                public void onFailure(int step) {
                    if (callback != null) {
                        callback.onPurchaseStep(step);
                    }
                    // Failure step 2 also closes the dialog; other steps are only passed to the
                    // callback and leave it open.
                    if (step == 2) {
                        if (resumed) {
                            dismiss();
                        } else {
                            dismissPending = true;
                        }
                    }
                }
            }, "upgrade2fullversion");
        }
    };

    /**
     * Reports analytics code 5, calls onDismissed and dismisses at once, without checking resumed.
     */
    private View.OnClickListener refuseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            DialogAnalytics.trackIapDialogAction(5);

            if (callback != null) {
                callback.onDismissed();
            }
            dismiss();
        }
    };

    /**
     * Reports analytics code 4. When the user is not yet upgraded it runs a restore; otherwise it
     * shows a toast, reports onPurchased and closes the dialog.
     */
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            DialogAnalytics.trackIapDialogAction(4);

            // restore
            if (!BillingManager.isUpgraded()) {
                BillingManager manager = billing;
                BillingManager.PurchaseListener restoreListener = new BillingManager.PurchaseListener() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onPurchased();
                        }
                        if (resumed) {
                            dismiss();
                        } else {
                            dismissPending = true;
                        }
                    }

                    @Override
                    public void onFailure(int step) {
                        if (callback != null) {
                            callback.onPurchaseStep(step);
                        }
                    }
                };
                // in state 4 the client is recreated and its setup started again
                if (4 == manager.subscriptionState) {
                    // Clears disposed and sets subscriptionState to 3 before enqueuing a SetupTask
                    // on a newly created helper; the inventory query below is issued right after,
                    // in either case.
                    manager.disposed = false;
                    manager.subscriptionState = 3;
                    manager.helper = BillingManager.createHelper(manager.context);
                    manager.enqueue(manager.new SetupTask());
                }
                // Passes a null product list with a RestoreListener. A restore failure reports its
                // step but never closes the dialog.
                manager.queryInventory(null, new RestoreListener(manager, restoreListener, "upgrade2fullversion"));
            } else {
                App.showToast(App.getResString(R.string.IAP_billing_restore_purchased));
                if (callback != null) {
                    callback.onPurchased();
                }
                if (resumed) {
                    dismiss();
                } else {
                    dismissPending = true;
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the click listeners from the views being destroyed.
        rootView.setOnClickListener(null);
        purchaseButton.setOnClickListener(null);
        refuseText.setOnClickListener(null);
        restoreText.setOnClickListener(null);
    }

    /**
     * Maps currentPage to its description. With 1080p support, pages 0, 1 and 2 show items 1, 2
     * and 3; without it, pages 0 and 1 show items 2 and 3. Any other index leaves the text
     * unchanged.
     */
    final void updateFeatureText() {
        if (EncodeCapabilityDetector.is1080Supported()) {
            switch (currentPage) {
                case 0:
                    featureText.setText(getActivity().getResources().getText(R.string.IAP_Upgrade_desc_item1));
                    break;
                case 1:
                    featureText.setText(getActivity().getResources().getText(R.string.IAP_Upgrade_desc_item2));
                    break;
                case 2:
                    featureText.setText(getActivity().getResources().getText(R.string.IAP_Upgrade_desc_item3));
                    break;
            }
        } else {
            switch (currentPage) {
                case 0:
                    featureText.setText(getActivity().getResources().getText(R.string.IAP_Upgrade_desc_item2));
                    break;
                case 1:
                    featureText.setText(getActivity().getResources().getText(R.string.IAP_Upgrade_desc_item3));
                    break;
            }
        }
    }

    /**
     * Inflates one dot per page, then stores currentPage as the layout's tag and marks its dot
     * selected; onPageSelected compares against that tag. Does nothing if the layout has no
     * indicator view.
     */
    private void setupIndicators() {
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.iapIndicatorView);
        if (indicatorLayout != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < pages.size(); i++) {
                ImageView v = (ImageView) inflater.inflate(R.layout.view_item_iap_indicator, indicatorLayout, false);
                v.setOnClickListener(indicatorClickListener);
                indicatorLayout.addView(v);
            }
            indicatorLayout.setTag(Integer.valueOf(currentPage));
            View v = indicatorLayout.getChildAt(currentPage);
            if (v != null) {
                v.setSelected(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the content for the new configuration inside the fragment's root view: the old
        // children are removed, inflateViews creates a fresh tree while keeping currentPage, and
        // that tree is added back. Nothing happens if the view is already gone.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            parent.removeAllViews();
            inflateViews(inflater, parent);
            parent.addView(rootView);
        }
    }

    /**
     * Serves the prebuilt page views. Each page object is the view itself, so instantiateItem adds
     * it to the container, destroyItem removes it, and isViewFromObject compares by identity.
     */
    public final class IapPagerAdapter extends PagerAdapter {

        private List<View> views;

        public IapPagerAdapter(List<View> list) {
            super();
            views = list;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
