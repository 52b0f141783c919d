// Stand-in for the in-app billing v3 helper (Google's IabHelper sample, not on Maven Central):
// an owned product. Only the members this app calls.
package com.android.vending.billing.util;

public class Purchase {
    public final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
