/*
 * Shows the remembered URLs in a checkable list and collects the ones the user ticks. onCreateView
 * loads the list from the application class and wires up a RecyclerView. Its adapter and holders
 * read recentUrls and write checkedUrls, both fields of the enclosing fragment, and getCheckedUrls
 * then hands that selection to the caller.
 */
package com.velvedex.android.jsonconverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecentUrlFragment extends Fragment {

    private TextView emptyView;
    private ArrayList<RecentUrl> recentUrls;
    /**
     * Selected URLs in tick order; unticking a URL removes it, so the list mirrors the current
     * ticks.
     */
    private ArrayList<String> checkedUrls;


    public static RecentUrlFragment newInstance() {
        return new RecentUrlFragment();
    }

    public RecentUrlFragment() {

    }


    /**
     * Returns null before onCreateView has run, and afterwards the live list itself, so callers
     * also see ticks made later.
     */
    public ArrayList<String> getCheckedUrls() {
        return checkedUrls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_recent_url, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_recent_url);
        emptyView = (TextView) view.findViewById(R.id.txt_recentURL_none);

        //fetch the recent urls
        recentUrls = ApplicationJSONConverter.getRecentUrlList();
        // A fresh list each time the view is built, so ticks do not survive view recreation.
        checkedUrls = new ArrayList<>();

        // The empty message is shown only when there is nothing to list; the list is read once
        // here and not refreshed.
        if (recentUrls.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        //init RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecentUrlAdapter());


        return view;
    }

    class RecentUrlHolder extends RecyclerView.ViewHolder {
        private TextView urlText;
        private CheckBox checkBox;
        /**
         * Kept on the holder so the listener adds or removes the URL this row is currently bound
         * to.
         */
        private String url;


        public RecentUrlHolder(View itemView) {
            super(itemView);
            urlText = (TextView) itemView.findViewById(R.id.text_recent_url);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_recent_url);

        }

        private void bind(RecentUrl recentUrl) {
            url = recentUrl.getUrl();
            urlText.setText(url);
            // A recycled row shows the tick of the URL it is bound to now; the old listener is
            // dropped first so that setting the tick changes nothing in checkedUrls.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkedUrls.contains(url));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        checkedUrls.add(url);
                    } else {
                        // remove deletes the first equal string, matching the single add made when
                        // it was ticked.
                        checkedUrls.remove(url);
                    }

                }
            });


        }
    }

    class RecentUrlAdapter extends RecyclerView.Adapter<RecentUrlHolder> {


        @Override
        public void onBindViewHolder(RecentUrlHolder holder, int position) {
            // The position indexes straight into recentUrls, whose size getItemCount reports.
            RecentUrl recentUrl = recentUrls.get(position);
            holder.bind(recentUrl);
        }

        @Override
        public int getItemCount() {
            return recentUrls.size();
        }

        @Override
        public RecentUrlHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_recent_url, parent, false);
            return new RecentUrlHolder(view);
        }
    }

}
