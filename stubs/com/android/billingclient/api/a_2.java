// Stand-in for the store's billing service, which is not rebuilt here: only the members the app calls.
package com.android.billingclient.api;

/** Which purchase to acknowledge, by its token. */
public class a_2 {
    final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static a_3 b() {
        return new a_3();
    }

    public static class a_3 {
        private String token;

        public void a(String token) {
            this.token = token;
        }

        public a_2 a() {
            return new a_2(token);
        }
    }
}
