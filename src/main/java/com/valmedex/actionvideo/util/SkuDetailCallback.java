package com.valmedex.actionvideo.util;

/**
 * Inventory callback that hands one sku's price text to the listener. The listener must be
 * non-null, since it is called without a check.
 */
public final class SkuDetailCallback implements com.a.a.a.a.d.c_2 {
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
	public void a(com.a.a.a.a.e result, com.a.a.a.a.f inventory) {
		if (result.b()) {
			Integer.valueOf(1);
			listener.onFailure();
		} else {
			manager.inventory = inventory;
			com.a.a.a.a.i skuDetail = inventory.a(sku);
			// A sku absent from the inventory is reported as a failure, the same as a failed
			// query.
			if (skuDetail == null) {
				Integer.valueOf(1);
				listener.onFailure();
				return;
			}
			listener.onSuccess(skuDetail.c);
		}
	}	
}
