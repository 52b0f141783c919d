// Stand-in for the in-app billing v3 helper (Google's IabHelper sample, not on Maven Central):
// the outcome of a billing operation. Only the members this app calls.
package com.android.vending.billing.util;

public class IabResult {
    /** 0 is success; anything else is a failure. */
    public final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
