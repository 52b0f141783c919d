// Stand-in for the in-app billing v3 helper (Google's IabHelper sample, not on Maven Central):
// the products the user owns. Only the members this app calls.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    /** Owned products by sku. */
    public final Map<String, Purchase> purchases = new HashMap<>();

    /** The stand-in has no store listings, so no sku has details. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
