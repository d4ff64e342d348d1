/*
 * Feeds a ViewPager from a fixed list of fragments and tab titles, added in display order through
 * addFragment before the adapter is attached. The base class may restore fragments from saved
 * state instead of asking getItem. For that reason instantiateItem and destroyItem record the
 * fragment actually live at each position.
 */
package com.velvedex.android.jsonconverter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Parallel to fragments: a title and its fragment share an index.
     */
    private final List<String> titles = new ArrayList<>();


    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // The base class calls this only when it has no saved fragment for the position.
        return fragments.get(position);
    }

    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /** The fragment the pager shows at this position, which may be one restored from saved state. */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before the base class removes the page, so a destroyed position returns null.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
