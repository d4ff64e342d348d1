/*
 * Collects URLs typed by the user into a list shown newest first, which the host reads through
 * getUrls. The add button accepts input only if URLUtil judges it a valid URL, and clears the
 * field either way. Each row has a remove button, and the empty view comes back when the last URL
 * is removed.
 */
package com.velvedex.android.jsonconverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class UrlAddFragment extends androidx.fragment.app.Fragment {

    public static UrlAddFragment newInstance() {
        return new UrlAddFragment();
    }

    //Fragment components and variables.
    private EditText urlInput;
    private Button addButton;
    private UrlAdapter urlAdapter;
    private TextView emptyView;
    /**
     * Created in onCreateView, so it is null before the view exists.
     */
    private ArrayList<String> urls;

    /**
     * Returns the list itself, so later adds and removes are visible to the caller.
     */
    public ArrayList<String> getUrls() {
        return urls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_url_add, container, false);
        urls = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_url);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        urlAdapter = new UrlAdapter();
        recyclerView.setAdapter(urlAdapter);

        urlInput = (EditText) view.findViewById(R.id.edtx_add_url);
        addButton = (Button) view.findViewById(R.id.button_url_add);

        emptyView = (TextView) view.findViewById(R.id.txt_no_addURl_json_file);
        emptyView.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlInput.getText().toString();
                if (URLUtil.isValidUrl(url)) {
                    // Inserting at index 0 and reporting index 0 puts the newest URL at the top
                    // and keeps the adapter in step with the list.
                    urls.add(0, url);
                    urlAdapter.notifyItemInserted(0);
                    emptyView.setVisibility(View.GONE);
                } else {
                    Toast.makeText(UrlAddFragment.this.getActivity(), R.string.url_not_valid, Toast.LENGTH_SHORT).show();
                }

                // The field is cleared for valid and invalid input alike.
                urlInput.setText("");
            }
        });

        return view;
    }

    class UrlAdapter extends RecyclerView.Adapter<UrlViewHolder> {

        @Override
        public void onBindViewHolder(UrlViewHolder holder, int position) {
            // The holder reads its own adapter position rather than the position argument.
            holder.bindUrl();
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        @Override
        public UrlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(UrlAddFragment.this.getActivity()).inflate(R.layout.item_add_url, parent, false);
            return new UrlViewHolder(view);
        }
    }

    class UrlViewHolder extends RecyclerView.ViewHolder {

        private TextView urlText;
        private ImageButton removeButton;

        public UrlViewHolder(View itemView) {
            super(itemView);
            urlText = (TextView) itemView.findViewById(R.id.text_url_to_add);
            removeButton = (ImageButton) itemView.findViewById(R.id.button_exclude_url);
        }

        private void bindUrl() {

            // Each bind also replaces the remove listener, so a reused holder acts on its current
            // row.
            String url = urls.get(getAdapterPosition());
            urlText.setText(url);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at this row's index, then reports that same index as
                    // removed.
                    urls.remove(getAdapterPosition());
                    urlAdapter.notifyItemRemoved(getAdapterPosition());

                    // Shows the empty view again once the last URL has been removed.
                    if (urls.size() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                }
            });
        }

    }

}
