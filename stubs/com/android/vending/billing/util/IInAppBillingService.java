// Stand-in for the in-app billing v3 service interface (Play's AIDL, which no longer serves
// apps): this build sells nothing, so every purchase request answers "billing unavailable".
package com.android.vending.billing.util;

import android.os.Bundle;
import android.os.RemoteException;

public class IInAppBillingService {
    /** Response code 3: billing unavailable. The bundle holds no "BUY_INTENT". */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt(IabHelper.RESPONSE_CODE, 3);
        return bundle;
    }
}
