// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
// It connects, prices the products from a list of its own and acknowledges purchases, but no store
// stands behind it, so every purchase flow ends unpaid: no purchase, and "billing unavailable".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The billing client. */
public class c_2 {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("json_converter_pro", "$4.99");
        PRICES.put("50_off_json_converter_pro", "$2.49");
    }

    /** Answers a purchase flow in the store's place. */
    public interface PurchaseFlow {
        void launch(Activity activity, f_2 params, i listener);
    }

    /** With no store here, a purchase flow buys nothing. */
    public static PurchaseFlow purchaseFlow = new PurchaseFlow() {
        @Override
        public void launch(Activity activity, f_2 params, i listener) {
            listener.a(new g_2(BILLING_UNAVAILABLE), null);
        }
    };

    private final i purchasesListener;

    private c_2(i purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Starts the connection; the setup listener is told at once. */
    public void a(e_2 setupListener) {
        setupListener.a(new g_2(OK));
    }

    /** Answers with the details of each asked product that the price list holds. */
    public void a(k params, l listener) {
        List<j> details = new ArrayList<>();
        for (String productId : params.productIds) {
            if (PRICES.containsKey(productId)) {
                details.add(new j(productId, PRICES.get(productId)));
            }
        }
        listener.a(new g_2(OK), details);
    }

    /** Launches a purchase flow; its outcome reaches the purchases listener. */
    public g_2 a(Activity activity, f_2 params) {
        purchaseFlow.launch(activity, params, purchasesListener);
        return new g_2(OK);
    }

    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        listener.a(new g_2(OK));
    }

    public static class a_2 {
        private i purchasesListener;

        public void a(i purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        /** Pending purchases are allowed; the stand-in makes none. */
        public void b() {
        }

        public c_2 a() {
            return new c_2(purchasesListener);
        }
    }
}
