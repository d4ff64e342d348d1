// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** The result of a billing call: 0 is OK. */
public class g_2 {
    private final int responseCode;

    public g_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
