// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

/** Told of the details of the products a query asked for. */
public interface l {
    void a(g_2 result, List<j> details);
}
