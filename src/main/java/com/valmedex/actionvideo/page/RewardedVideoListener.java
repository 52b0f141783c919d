/*
 * Receives the shared rewarded ad's events for one AdPage and drives that page's state. A finished
 * load plays the ad if a watch request was waiting, and a reward sets rewardGranted. Closing the
 * ad grants the reward. A failed load clears the pending state and, if the user was waiting, shows
 * an error.
 */
package com.valmedex.actionvideo.page;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.widget.AlertDialogs;
import com.valmedex.actionvideo.widget.WaitingDialog;

import slow.actionvideo.slowmotion.R;
import standin.RewardedAd;

final class RewardedVideoListener implements RewardedAd.Listener {

    final AdPage adPage;

    RewardedVideoListener(AdPage activity) {
        adPage = activity;
    }

    public final void onRewardedVideoAdLoaded() {
        // Cleared first so a later watch tap can start a new load.
        AdPage.adLoading = false;
        // A watch request that waited for the load gets the ad now.
        if (adPage.rewardPending) {
            adPage.rewardPending = false;
            if (adPage.progressDialog != null) adPage.progressDialog.cancel();
            adPage.showAd();
        }
    }

    public final void onRewardedVideoStarted() {
    }

    public final void onRewarded() {
        adPage.rewardGranted = true;
    }

    public final void onRewardedVideoAdClosed() {
        App.log(adPage.getClass().getSimpleName(), "onRewardedVideoAdClosed");
        if (adPage.rewardGranted) {
            // Runs only when onRewarded fired during this play, because showAd reset the flag
            // before it started.
            adPage.onAdRewarded();
        }
    }

    public final void onRewardedVideoAdLeftApplication() {
        App.log(adPage.getClass().getSimpleName(), "onRewardedVideoAdLeftApplication");
    }

    public final void onRewardedVideoAdFailedToLoad(int error) {
        App.log(adPage.getClass().getSimpleName(), "onRewardedVideoAdFailedToLoad: " + error);
        AdPage.adLoading = false;
        adPage.rewardPending = false;
        if (adPage.progressDialog != null) {
            final WaitingDialog dlg = adPage.progressDialog;
            // The field is cleared before cancel, so the page holds no reference to the dialog
            // being dismissed and can show a fresh one later.
            adPage.progressDialog = null;
            dlg.cancel();
            // The error alert appears only when the user was in the waiting dialog; a failure with
            // none shown only logs.
            new AlertDialogs.AlertBuilder(adPage, adPage.getString(R.string.more_error)).show();
        }
    }

    public final void onRewardedVideoAdOpened() {
    }
}
