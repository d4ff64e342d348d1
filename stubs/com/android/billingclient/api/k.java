// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A product details query: the product ids. */
public class k {
    final List<String> productIds;

    private k(List<String> productIds) {
        this.productIds = productIds;
    }

    public static a_2 d() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> productIds = new ArrayList<>();

        public void a(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
        }

        /** The product type; every product here is an in-app one. */
        public void a(String type) {
        }

        public k a() {
            return new k(productIds);
        }
    }
}
