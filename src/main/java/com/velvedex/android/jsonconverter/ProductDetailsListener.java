/*
 * Handles the product details reply requested by BillingSetupListener: on a() == 0 with a non-null
 * list, it stores the list on the PurchaseFragment, starts the purchase flow for the requested
 * product when launchPurchase is set and otherwise records each product's price, then writes
 * prices into the fragment's text views.
 */
package com.velvedex.android.jsonconverter;

import android.util.Log;

import java.util.List;

class ProductDetailsListener implements com.android.billingclient.api.l {

    final BillingSetupListener billingListener;

    ProductDetailsListener(BillingSetupListener billingListener){
        this.billingListener = billingListener;
    }

    @Override
    public void a(com.android.billingclient.api.g_2 billingResult,
                                     List<com.android.billingclient.api.j> productDetailsList) {
        if (billingResult.a() == 0
                && productDetailsList != null) {

            // Replaces the fragment's list with this reply, even when the list is empty.
            billingListener.purchaseFragment.productDetails = productDetailsList;

            for (com.android.billingclient.api.j productDetails : productDetailsList) {
                String productId = productDetails.b();
                String price = productDetails.a();

                if (productId.equals("json_converter_pro") ||
                        productId.equals("50_off_json_converter_pro")) {
                    // The flow starts only for the id the caller asked for; with launchPurchase
                    // true and productId "json_converter_pro", the discount entry is skipped.
                    if (billingListener.launchPurchase && billingListener.productId.equals(productId)) {

                        com.android.billingclient.api.f_2.a_2 flowParams = com.android.billingclient.api.f_2.j();
                        flowParams.a(productDetails);
                        com.android.billingclient.api.f_2 billingFlowParams = flowParams.a();

                        PurchaseFragment.billingClient.a(billingListener.activity, billingFlowParams);
                    }
                }

                // Prices are stored only when launchPurchase is false, as in the call
                // PurchaseFragment makes from onCreateView.
                if (!billingListener.launchPurchase) {

                    if (productId.equals("json_converter_pro")) {
                        billingListener.purchaseFragment.proPrice = price;
                    } else if (productId.equals("50_off_json_converter_pro")) {
                        billingListener.purchaseFragment.discountPrice = price;
                    }
                }
            }

            // In discount mode the discounted price is the main text and the full price goes into
            // beforePriceText; otherwise only priceText is set.
            if (billingListener.purchaseFragment.isDiscounted) {
                billingListener.purchaseFragment.priceText.setText(billingListener.purchaseFragment.discountPrice);
                billingListener.purchaseFragment.beforePriceText.setText(billingListener.purchaseFragment.proPrice);
            } else {
                billingListener.purchaseFragment.priceText.setText(billingListener.purchaseFragment.proPrice);
            }

        } else {
            Log.d("FragmentPurchaseScreen", "response: " + billingResult.a());
        }
    }
}
