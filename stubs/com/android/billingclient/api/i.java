// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

/** Told of the purchases a purchase flow made. */
public interface i {
    void a(g_2 result, List<h> purchases);
}
