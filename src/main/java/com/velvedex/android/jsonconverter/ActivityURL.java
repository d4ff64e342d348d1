package com.velvedex.android.jsonconverter;

import androidx.fragment.app.Fragment;

/**
 * Hosts the URL screen; its result carries the chosen URLs under EXTRA_URL_LIST.
 */
public class ActivityURL extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return UrlMainFragment.newInstance();
    }
}
