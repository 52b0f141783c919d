// Stand-in for the in-app billing v3 helper (Google's IabHelper sample, not on Maven Central,
// speaking to an AIDL service Play no longer serves). Only the members this app calls. It sells
// nothing: setup completes once the billing service binds, the inventory holds no purchase, a
// purchase ends as "billing unavailable" or cancelled. Only a test, through setOwnedSku, can put a
// purchase in the inventory.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /** Skus a test has marked as owned; nothing in the app adds to it. */
    private static final Set<String> ownedSkus = new HashSet<>();

    public boolean setupDone = false;
    public boolean disposed = false;
    public boolean subscriptionsSupported = false;
    public Context context;
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    public int requestCode;
    public String purchasingItemType;
    public OnIabPurchaseFinishedListener purchaseListener;
    private String asyncOperation = null;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** The key would verify purchase signatures; the stand-in has no purchases to verify. */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Test hook: marks a sku as owned (or not) in every inventory queried afterwards. */
    public static void setOwnedSku(String sku, boolean owned) {
        synchronized (ownedSkus) {
            if (owned) ownedSkus.add(sku); else ownedSkus.remove(sku);
        }
    }

    /** Connection to the billing service; setup finishes when it binds. */
    public static class BillingConnection implements ServiceConnection {
        private final IabHelper helper;
        private final OnIabSetupFinishedListener listener;

        public BillingConnection(IabHelper helper, OnIabSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (helper.disposed) return;
            helper.service = new IInAppBillingService();
            helper.subscriptionsSupported = false;
            helper.setupDone = true;
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            helper.service = null;
        }
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void flagStartAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    public void flagEndAsync() {
        asyncOperation = null;
    }

    public static int getResponseCode(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(RESPONSE_CODE)) return -1002;
        return bundle.getInt(RESPONSE_CODE);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 3: return "Billing unavailable";
            case -1002: return "Bad response received";
            case -1005: return "User cancelled";
            default: return "Response " + code;
        }
    }

    /** Answers at once, on the caller's thread. No sku details: the stand-in has no store. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory();
        synchronized (ownedSkus) {
            for (String sku : ownedSkus) inventory.purchases.put(sku, new Purchase(sku));
        }
        flagEndAsync();
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    /** Ends the purchase flow started under requestCode. No purchase can come back from it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        IabResult result = resultCode == Activity.RESULT_CANCELED
                ? new IabResult(-1005, "User cancelled.")
                : new IabResult(-1002, "No purchase data.");
        if (purchaseListener != null) purchaseListener.onIabPurchaseFinished(result, null);
        return true;
    }
}
