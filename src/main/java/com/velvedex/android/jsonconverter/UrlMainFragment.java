package com.velvedex.android.jsonconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Hosts the Add and Recent tabs. The check menu item gathers URLs from both, returns them to the
 * calling activity, then stores them as recent URLs.
 */
public class UrlMainFragment extends Fragment {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private UrlAddFragment addFragment;
    private RecentUrlFragment recentFragment;

    public static UrlMainFragment newInstance() {
        return new UrlMainFragment();
    }

    public UrlMainFragment() {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_url, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other menu item, including up navigation, is left to the base class below.
        if (item.getItemId() == R.id.menu_check) {
            // After a restore the pager shows restored tabs, not the ones made in onCreateView.
            addFragment = (UrlAddFragment) pagerAdapter.getRegisteredFragment(0);
            recentFragment = (RecentUrlFragment) pagerAdapter.getRegisteredFragment(1);

            //get the urls from URL Add Fragment
            ArrayList<String> urls = addFragment.getUrls();
            //get the checked urls from Recent Fragment and add to "urls". But also check if the hidden tabs have been accessed. Otherwise list may be null.
            urls.addAll(recentFragment.getCheckedUrls() == null ? new ArrayList<String>() : recentFragment.getCheckedUrls());


            // If nothing is selected in either tab, a toast is shown and the activity stays open.
            if (urls.size() > 0) {
                //put a list of urls as extra
                Intent intent = new Intent();
                // The list goes under the key "EXTRA_URL_LIST"; whoever reads the result must use
                // the same key.
                intent.putExtra("EXTRA_URL_LIST", urls);
                //set result code
                getActivity().setResult(Activity.RESULT_OK, intent);
                //call finish
                getActivity().finish();

                //save a list of urls in recent urls list
                //need to check if some of the urls are colliding with recent urls
                for (int i = 0; i < urls.size(); i++) {
                    //save the url in a recent url object
                    RecentUrl recentUrl = new RecentUrl(urls.get(i), Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());

                    //iterate recent url list to find and delete recent url with the same url
                    ArrayList<RecentUrl> recentUrls = ApplicationJSONConverter.getRecentUrlList();
                    for (int j = 0; j < recentUrls.size(); j++) {
                        // This is an exact string match, so URLs differing only in case or a
                        // trailing slash count as different entries.
                        if (recentUrls.get(j).getUrl().equals(recentUrl.getUrl())) {
                            //delete
                            ApplicationJSONConverter.getUrlDao().delete(recentUrls.get(j));
                        }
                    }

                    //now save
                    ApplicationJSONConverter.getUrlDao().insert(recentUrl);
                }

            } else {
                Toast.makeText(getActivity(), R.string.no_url_selected, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for every item, including menu_check, so the return value always comes from the
        // base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the check item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_url_main, container, false);

        //set toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_fragment_url);
        // The cast to ActivityURL ties this fragment to that activity; any other host throws
        // ClassCastException.
        AppCompatActivity activityURL = (ActivityURL) getActivity();

        // The up arrow below is set on the action bar installed here, so this call must come
        // first.
        activityURL.setSupportActionBar(toolbar);
        //add up home support
        activityURL.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_url);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager_URL);

        //setup pages
        pagerAdapter = new TabPagerAdapter(getFragmentManager());

        // Tab order follows insertion: Add first, then Recent. The menu handler reads the tabs
        // back from the adapter.
        addFragment = UrlAddFragment.newInstance();
        pagerAdapter.addFragment(addFragment, getResources().getString(R.string.add));

        recentFragment = RecentUrlFragment.newInstance();
        pagerAdapter.addFragment(recentFragment, getResources().getString(R.string.recent));

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
