// Stand-in for the in-app billing v3 helper (Google's IabHelper sample, not on Maven Central):
// a product's store listing. The stand-in has no store, so it never lists one.
package com.android.vending.billing.util;

public class SkuDetails {
    /** Price text as the store shows it, e.g. "$1.99". */
    public String price;
}
