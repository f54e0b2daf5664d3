// Stand-in for Google Play's in-app billing service (the Play Store app's InAppBillingService; not on this
// host): the binder the anjlab BillingProcessor binds to, implementing the AIDL Stub the library ships. The host
// hands it in for bindIntent() (Robolectric's ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
// It answers unpaid: billing supported, nothing owned, every purchase request "user cancelled" (so the library
// reports a billing error). Only a test's own call to own(sku) makes it report a product as owned; it gives no
// signature, as it has no key.
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    private final Set<String> owned = new LinkedHashSet<>();

    /** The intent the library binds with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** For tests only: from now on this product counts as bought. */
    public PlayBillingStandIn own(String sku) {
        owned.add(sku);
        return this;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extras) {
        return OK;
    }

    @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return bundle;
    }

    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        return answer(USER_CANCELED);
    }

    @Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
            String sku, String type, String payload) {
        return answer(USER_CANCELED);
    }

    @Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String payload, Bundle extras) {
        return answer(USER_CANCELED);
    }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle bundle = answer(OK);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String sku : owned) {
                skus.add(sku);
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}");
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token,
            Bundle extras) {
        return getPurchases(apiVersion, packageName, type, token);
    }

    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken.replaceFirst("^token-", "")) ? OK : ITEM_NOT_OWNED;
    }

    @Override public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }
}
