/*
 * Reacts to the result passed to a(g_2): when its a() is 0, it asks the shared
 * PurchaseFragment.billingClient for details of both pro product ids and hands the reply to a
 * ProductDetailsListener, which reads this object's four fields; any other value is only logged.
 */
package com.velvedex.android.jsonconverter;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class BillingSetupListener implements com.android.billingclient.api.e_2 {
    /**
     * The four fields are fixed at construction and read later by ProductDetailsListener, which
     * holds this listener rather than copies of them.
     */
    final PurchaseFragment purchaseFragment;
    final boolean launchPurchase;
    final String productId;
    final Activity activity;

    BillingSetupListener(PurchaseFragment purchaseFragment, boolean launchPurchase, String productId, Activity activity){
        this.purchaseFragment = purchaseFragment;
        this.launchPurchase = launchPurchase;
        this.productId = productId;
        this.activity = activity;
    }

    @Override
    public void a(com.android.billingclient.api.g_2 result) {
        if (result.a() == 0) {

            List<String> skuList = new ArrayList<>();
            skuList.add("json_converter_pro");
            skuList.add("50_off_json_converter_pro");

            com.android.billingclient.api.k.a_2 productDetailsParams = com.android.billingclient.api.k.d();
            productDetailsParams.a(skuList);
            productDetailsParams.a("inapp");

            PurchaseFragment.billingClient.a(productDetailsParams.a(),
                    new ProductDetailsListener(this));

        } else {
            Log.d("FragmentPurchaseScreen", "billing not ok");
        }
    }

    @Override
    public void a() {
        return;
    }
}
