// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** Told when a purchase has been acknowledged. */
public interface b_2 {
    void a(g_2 result);
}
