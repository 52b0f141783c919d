/*
 * Shows a full-screen dialog that offers three choices: watch a rewarded ad, buy an upgrade, or
 * refuse. Each tap is first reported to DialogAnalytics with an action code. The watch button then
 * notifies the listener and closes the dialog. The purchase link hands control to the
 * BillingManager singleton, which is fetched in onCreateView, and reports the outcome back through
 * the listener. A purchase result can arrive while the fragment is paused, so the resumed and
 * dismissPending flags, maintained by onPause and onResume, defer the closing until the fragment
 * is visible again.
 */
package com.valmedex.actionvideo.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.util.DialogAnalytics;

import slow.actionvideo.slowmotion.R;

public class RewardedAdDialog extends BaseDialogFragment {
    public interface RewardedAdListener {
        void onWatchClicked();
        void onPurchased();
        void onPurchaseError(int error);
    }

    public interface HostActivity {
    }

    private Button watchButton;
    private TextView refuseView;
    private TextView purchaseView;
    private BillingManager billingManager = null;
    public RewardedAdListener listener;
    private HostActivity hostCallback = null;
    /**
     * True only between onResume and onPause. The purchase callbacks read it to decide whether
     * they can dismiss now or must leave the dismiss to onResume.
     */
    private boolean resumed = false;
    private boolean dismissPending = false;

    private View rootView;

    public static final String TAG = RewardedAdDialog.class.getSimpleName();

    private View.OnClickListener watchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogAnalytics.trackRewardedAdAction(6);
            if (listener != null) {
                listener.onWatchClicked();
            }

            // The dialog closes whether or not a listener is set.
            dismiss();
        }
    };

    private View.OnClickListener refuseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogAnalytics.trackRewardedAdAction(5);
            if (listener != null) {
            }
            dismiss();
        }
    };

    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogAnalytics.trackRewardedAdAction(3);
            // The callback may run after the user has left the screen. The string argument is
            // passed to BillingManager as given.
            billingManager.purchase(getActivity(), new BillingManager.PurchaseListener() {
                @Override
                public void onSuccess() {
                    if(listener != null) {
                        listener.onPurchased();
                    }

                    // While the host is paused, the dismiss is only recorded here, and onResume
                    // performs it.
                    if (resumed) {
                        dismiss();
                    } else {
                        dismissPending = true;
                    }
                }

                @Override
                public void onFailure(int error) {
                    if(listener != null) {
                        listener.onPurchaseError(error);
                    }

                    // Only this one error code closes the dialog. For any other error the dialog
                    // stays open, so the user can still watch or refuse.
                    if (error == 2) {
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

    public RewardedAdDialog() {
        super();
        // Theme 0 makes the dialog use the default theme that goes with the frameless style.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.FILL);
        // requestFeature only works before the dialog's content is set, which is why it runs here,
        // before the view is returned and attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = inflater.inflate(R.layout.watch_rewarded_ad_dialog, container, false);
        // Tapping anywhere on the background outside the controls counts as a refusal, since it
        // reuses the refuse handler.
        rootView.setOnClickListener(refuseClickListener);
        // Stored in the base class's cancelListener field. It reports the same analytics code as
        // the refuse button.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogAnalytics.trackRewardedAdAction(5);
                if (listener != null) {
                }
            }
        };

        TextView featureView = (TextView) rootView.findViewById(R.id.featureTextView);
        if (featureView != null) {
            int featureTextIds[] = {
                    R.string.IAP_Upgrade_desc_item1,
                    R.string.IAP_Upgrade_desc_item2,
                    R.string.IAP_Upgrade_desc_item3
            };
            // Each string is measured off-screen, with the feature view's typeface and size and at
            // most the t250dp width. The view is then fixed to the tallest height, so it fits
            // whichever of the three texts it shows.
            int heights[] = new int[featureTextIds.length];
            for (int i = 0; i < heights.length; i++) {
                // Prepare measure.
                TextView test = new TextView(getActivity());
                test.setTypeface(featureView.getTypeface());
                test.setText(getString(featureTextIds[i]));
                // getTextSize returns pixels, but setTextSize(float) expects sp. Dividing by
                // scaledDensity converts back: for example, 32px at scaledDensity 2.0 gives 16sp,
                // which renders as 32px again.
                test.setTextSize(featureView.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

                // Measure.
                int mWidth = (int) getResources().getDimension(R.dimen.t250dp);
                test.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                heights[i] = test.getMeasuredHeight();
            }
            // Picks the largest measured height: heights {60, 90, 75} give 90.
            int maxHeight = heights[0];
            for (int i = 1; i < heights.length; i++) {
                if (heights[i] > maxHeight) {
                    maxHeight = heights[i];
                }
            }
            featureView.setHeight(maxHeight);
        }

        watchButton = (Button) rootView.findViewById(R.id.watchBtn);
        watchButton.setOnClickListener(watchClickListener);

        purchaseView = (TextView) rootView.findViewById(R.id.purchaseTextView);
        purchaseView.setOnClickListener(purchaseClickListener);
        purchaseView.setPaintFlags(purchaseView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        refuseView = (TextView) rootView.findViewById(R.id.refuseTextView);
        refuseView.setOnClickListener(refuseClickListener);
        refuseView.setPaintFlags( refuseView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The purchase handler relies on this assignment, so a purchase click can only work after
        // the view has been created.
        billingManager = BillingManager.getInstance();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The reference is kept only when the activity implements the HostActivity interface, and
        // onDetach clears it.
        if (activity instanceof HostActivity) {
            hostCallback = (HostActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (hostCallback != null) {
            hostCallback = null;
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
        // This runs before resumed is set to true, so a dismiss deferred by a purchase callback
        // happens as soon as the fragment is back in front.
        if (dismissPending) {
            dismiss();
        }
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView.setOnClickListener(null);
        watchButton.setOnClickListener(null);
        refuseView.setOnClickListener(null);
    }
}
