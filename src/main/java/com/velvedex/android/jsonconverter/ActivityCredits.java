/*
 * Hosts the credits fragment as the screen's only fragment, and newIntent builds the intent that
 * opens this activity.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ActivityCredits extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return CreditsFragment.newInstance();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ActivityCredits.class);
    }
}
