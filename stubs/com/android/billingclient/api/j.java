// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** A product's details: its id and its price. */
public class j {
    private final String productId;
    private final String price;

    j(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String a() {
        return price;
    }

    public String b() {
        return productId;
    }
}
