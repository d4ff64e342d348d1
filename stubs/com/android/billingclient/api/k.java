// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A product details query: the product ids and their type. */
public class k {
    final List<String> productIds;
    final String type;

    private k(List<String> productIds, String type) {
        this.productIds = productIds;
        this.type = type;
    }

    public static a_2 d() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> productIds = new ArrayList<>();
        private String type;

        public void a(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
        }

        public void a(String type) {
            this.type = type;
        }

        public k a() {
            return new k(productIds, type);
        }
    }
}
