// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** A purchase: its token and its product id. */
public class h {
    private final String token;
    private final String productId;

    public h(String token, String productId) {
        this.token = token;
        this.productId = productId;
    }

    public String b() {
        return token;
    }

    public String d() {
        return productId;
    }
}
