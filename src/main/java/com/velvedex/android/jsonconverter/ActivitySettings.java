/*
 * Hosts SettingsFragment and passes it the purchase flag that createIntent puts on the launching
 * intent.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hosts the settings screen. Its result carries EXTRA_PURCHASE_REQUEST when the user asks to
 * upgrade.
 */
public class ActivitySettings extends SingleFragmentActivity {

    private static final String EXTRA_HAS_PURCHASED = "EXTRA_HAS_PURCHASED";

    @Override
    protected Fragment createFragment() {
        // A launch without the extra counts as not purchased, so the fragment gets false.
        return SettingsFragment.newInstance(getIntent().getBooleanExtra(EXTRA_HAS_PURCHASED, false));
    }

    public static Intent createIntent(Context context, boolean hasPurchased) {
        Intent intent = new Intent(context, ActivitySettings.class);
        intent.putExtra(EXTRA_HAS_PURCHASED, hasPurchased);
        return intent;
    }
}
