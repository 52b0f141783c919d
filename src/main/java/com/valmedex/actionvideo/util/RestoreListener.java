package com.valmedex.actionvideo.util;

import com.valmedex.actionvideo.App;

import java.util.ArrayList;

import slow.actionvideo.slowmotion.R;

/**
 * Inventory callback for restoring purchases. It shows a result message and stores the upgraded
 * flag when the upgrade sku passes inventory.c().
 */
public final class RestoreListener implements com.a.a.a.a.d.c_2 {
	final BillingManager manager;
	final String sku;
	final BillingManager.PurchaseListener listener;
	
	public RestoreListener(BillingManager manager, BillingManager.PurchaseListener listener, String sku) {
		this.manager = manager;
		this.listener = listener;
		this.sku = sku;
	}

	@Override
	public void a(com.a.a.a.a.e result, com.a.a.a.a.f inventory) {
		// The listener may be null, so it is checked on both branches.
		if (result.b()) {
			if(listener != null)
                listener.onFailure(4);
			App.showMessage(App.getResString(R.string.app_name));
		} else {
			manager.inventory = inventory;
			ArrayList<?> skuList = new ArrayList<>(inventory.b.values());
            int size = skuList.size();
            if (size > 0) {
				if (inventory.c("upgrade2fullversion"))
					BillingManager.setUpgraded(true);
                // With no sku given, any non-empty inventory is reported as purchased.
                boolean isOwned = (sku == null || inventory.c(sku));
                if (isOwned) {
                    App.showToast(App.getResString(R.string.IAP_billing_restore_purchased));
                }
                else {
                    App.showToast(App.getResString(R.string.IAP_billing_restore_not_purchased));
                }
            } else if (!App.c()) {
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
