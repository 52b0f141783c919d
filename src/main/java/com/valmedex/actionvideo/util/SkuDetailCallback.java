/*
 * Turns an inventory query result into a price for one SKU: on success the inventory is stored on
 * the manager, and the SKU's price string goes to the listener.
 */
package com.valmedex.actionvideo.util;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;

public final class SkuDetailCallback implements IabHelper.QueryInventoryFinishedListener {
	final BillingManager manager;
	final String sku;
	final BillingManager.SkuDetailListener listener;
	
	public SkuDetailCallback(BillingManager manager, BillingManager.SkuDetailListener listener, String sku) {
		// store listener
		this.manager = manager;
		this.listener = listener;
		this.sku = sku;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			Integer.valueOf(1);
			listener.onFailure();
		} else {
			manager.inventory = inventory;
			SkuDetails skuDetail = inventory.getSkuDetails(sku);
			// A successful query still ends in onFailure when it returned no details for this SKU.
			if (skuDetail == null) {
				Integer.valueOf(1);
				listener.onFailure();
				return;
			}
			listener.onSuccess(skuDetail.price);
		}
	}	
}
