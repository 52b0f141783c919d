/*
 * Offers a rewarded video through a dialog and grants the reward when the ad closes after it has
 * paid out. showAdDialog gives the dialog a listener. A watch tap plays the shared ad at once if
 * it is loaded. Otherwise it marks the request pending, shows a waiting dialog and starts a load,
 * and RewardedVideoListener plays the ad when that load finishes. The ad singleton, the static
 * adLoading flag and this page's rewardPending, progressDialog and rewardGranted fields are shared
 * with RewardedVideoListener and ProgressCancelListener. Subclasses supply the ad unit, the reward
 * action and whether the dialog may appear.
 */
package com.valmedex.actionvideo.page;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.widget.IapDialog;
import com.valmedex.actionvideo.widget.RewardedAdDialog;
import com.valmedex.actionvideo.widget.WaitingDialog;

import standin.RewardedAd;

public abstract class AdPage extends PurchaseActivity {

    /**
     * The current waiting dialog, or null when none is shown; ProgressCancelListener and a failed
     * load set it back to null.
     */
    WaitingDialog progressDialog = null;
    /**
     * Set when a watch tap finds no loaded ad; RewardedVideoListener plays the ad after a load
     * only if this is set.
     */
    boolean rewardPending = false;
    public boolean rewardGranted = false;

    /**
     * Static, so while one load is in flight no AdPage calls loadAd again until
     * RewardedVideoListener clears the flag on load or failure.
     */
    static boolean adLoading = false;

    protected abstract String getAdUnitId();
    protected abstract void onAdRewarded();
    protected abstract boolean canShowAd();

    private boolean isAdReady() {
        return RewardedAd.getInstance().isLoaded();
    }

    // Plays the loaded ad; only a reward given while it plays counts
    void showAd() {
        rewardGranted = false;
        RewardedAd.getInstance().show();
    }

    // Shows the waiting dialog unless one is already shown
    void showWaitingDialog() {
        if (progressDialog == null) {
            WaitingDialog.Builder builder = new WaitingDialog.Builder(this);
            builder.cancelable = true;
            builder.cancelCallback = new ProgressCancelListener(this);
            progressDialog = builder.createAndShow();
        }
    }

    public final void showAdDialog() {
        if (!canShowAd()) {
            return;
        }
        RewardedAdDialog.RewardedAdListener cb = new RewardedAdDialog.RewardedAdListener() {

            @Override
            public final void onWatchClicked() {
                if (isAdReady()) {
                    // RewardedAd is one shared instance, so the listener is attached again on each
                    // tap to send its events to this page.
                    RewardedAd.getInstance().setListener(new RewardedVideoListener(AdPage.this));
                    showAd();
                    return;
                }
                // No ad yet: wait for the load, which shows the ad or tells of its failure.
                rewardPending = true;
                showWaitingDialog();
                RewardedAd.getInstance().setListener(new RewardedVideoListener(AdPage.this));
                if (!adLoading) {
                    adLoading = true;
                    RewardedAd.getInstance().loadAd(getAdUnitId());
                }
            }

            @Override
            public final void onPurchased() {
                // A finished purchase counts as the reward only when BillingManager reports the
                // upgrade.
                if (BillingManager.isUpgraded()) {
                    onAdRewarded();
                }
            }

            @Override
            public final void onPurchaseError(int code) {
                // Purchase error code 2 falls back to the ad path, as if Watch had been tapped.
                if (code == 2) {
                    onWatchClicked();
                }
            }
        };
        FragmentManager fm = getFragmentManager();
        DialogFragment prev = (DialogFragment) fm.findFragmentByTag(RewardedAdDialog.TAG);
        // A leftover dialog with the same tag is dismissed first, allowing state loss, so at most
        // one such dialog stays up.
        if (prev != null) {
            prev.dismissAllowingStateLoss();
        }
        RewardedAdDialog dialog = new RewardedAdDialog();
        dialog.listener = cb;
        dialog.show(fm, RewardedAdDialog.TAG);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        final String key = "com.valmedex.actionvideo.lk";
        if (bundle.containsKey(key)) {
            // The flag is stored negated and negated again here, so it round-trips: true is saved
            // as false and read back as true.
            rewardGranted = !bundle.getBoolean(key, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        final String key = "com.valmedex.actionvideo.lk";
        bundle.putBoolean(key, !rewardGranted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void showPurchaseDialog(int iapRequesterId, IapDialog.IapPurchaseListener callback) {
        super.showPurchaseDialog(iapRequesterId, callback);
    }
}
