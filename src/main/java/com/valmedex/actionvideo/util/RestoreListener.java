/*
 * Handles the result of an inventory query made to restore purchases. It stores the inventory on
 * the manager and sets the upgrade flag when upgrade2fullversion is owned. It then tells the user
 * by toast whether the requested SKU is owned. A failed query reports onFailure(4) to the optional
 * listener; a successful one ends in onSuccess, even when nothing is owned.
 */
package com.valmedex.actionvideo.util;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.NetworkManager;

import java.util.ArrayList;

import slow.actionvideo.slowmotion.R;

public final class RestoreListener implements IabHelper.QueryInventoryFinishedListener {
	final BillingManager manager;
	final String sku;
	final BillingManager.PurchaseListener listener;
	
	public RestoreListener(BillingManager manager, BillingManager.PurchaseListener listener, String sku) {
		this.manager = manager;
		this.listener = listener;
		this.sku = sku;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			if(listener != null)
                listener.onFailure(4);
			App.showMessage(App.getResString(R.string.app_name));
		} else {
			manager.inventory = inventory;
			ArrayList<?> skuList = new ArrayList<>(inventory.purchases.values());
            int size = skuList.size();
            // With no purchases at all, the toast shown depends on network availability.
            if (size > 0) {
				if (inventory.hasPurchase("upgrade2fullversion"))
					BillingManager.setUpgraded(true);
                // A null sku counts as owned whenever any purchase exists.
                boolean isOwned = (sku == null || inventory.hasPurchase(sku));
                if (isOwned) {
                    App.showToast(App.getResString(R.string.IAP_billing_restore_purchased));
                }
                else {
                    App.showToast(App.getResString(R.string.IAP_billing_restore_not_purchased));
                }
            } else if (!NetworkManager.isNetworkAvailable()) {
                App.showToast(App.getResString(R.string.IAP_error_hanlding_service_unavailable));
            } else {
                App.showToast(App.getResString(R.string.IAP_billing_restore_not_purchased));
            }
			if (listener != null) {
				listener.onSuccess();
			}
		}
	}	
}
