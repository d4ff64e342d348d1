// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** What a purchase flow buys. */
public class f_2 {
    final j productDetails;

    private f_2(j productDetails) {
        this.productDetails = productDetails;
    }

    public static a_2 j() {
        return new a_2();
    }

    public static class a_2 {
        private j productDetails;

        public void a(j productDetails) {
            this.productDetails = productDetails;
        }

        public f_2 a() {
            return new f_2(productDetails);
        }
    }
}
