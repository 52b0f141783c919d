/*
 * Shows the in-app purchase dialog and passes purchase-flow activity results on to that dialog's
 * billing helper. showPurchaseDialog replaces any earlier dialog and remembers the new one, and
 * onActivityResult forwards results to it.
 */
package com.valmedex.actionvideo.page;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;

import com.valmedex.actionvideo.widget.IapDialog;

public abstract class PurchaseActivity extends BaseActivity {

    private IapDialog purchaseDialog = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the request code of the purchase flow
        if (requestCode == 10001 && purchaseDialog != null) {
            // Results are dropped when no purchase dialog has been shown or when its billing has
            // been disposed.
            if (!purchaseDialog.billing.disposed) {
                purchaseDialog.billing.helper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void showPurchaseDialog(int iapRequesterId, IapDialog.IapPurchaseListener callback) {
        final FragmentManager fm = getFragmentManager();
        final DialogFragment prev = (DialogFragment) fm.findFragmentByTag("InAppPurchaseDialog");
        if (prev != null) {
            prev.dismissAllowingStateLoss();
        }
        // Only the latest dialog is kept, so results go to the one shown most recently.
        purchaseDialog = new IapDialog();
        purchaseDialog.callback = callback;
        purchaseDialog.currentPage = iapRequesterId;
        purchaseDialog.show(fm, "InAppPurchaseDialog");
    }
}
