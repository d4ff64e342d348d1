// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** Told when the connection to the billing service is set up or lost. */
public interface e_2 {
    void a(g_2 result);

    void a();
}
