/*
 * Lists earlier output files with an icon chosen from each file's extension, plus the file name
 * and a date. The initial list comes from the fragment arguments; setRecentFiles can replace it
 * once the view exists. Tapping a row opens the file in another app through a FileProvider content
 * URI, or shows a toast if the file is missing or no app can open it.
 */
package com.velvedex.android.jsonconverter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class RecentFragment extends androidx.fragment.app.Fragment {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private RecentAdapter adapter;
    /**
     * Read by the adapter for the row count and for binding; it is replaced by setRecentFiles.
     */
    private ArrayList<UrlEntity> recentFiles;

    /**
     * The list is stored in the arguments under a key that onCreateView reads back.
     */
    public static RecentFragment newInstance(ArrayList<UrlEntity> recentFiles) {
        RecentFragment recentFragment = new RecentFragment();
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_RECENT_JSON_LIST", recentFiles);
        recentFragment.setArguments(args);
        return recentFragment;
    }

    /**
     * Must run after onCreateView, since emptyView and adapter are used. The reference is kept as
     * given, and all rows are rebound.
     */
    public void setRecentFiles(ArrayList<UrlEntity> recentFiles) {
        this.recentFiles = recentFiles;

        if (recentFiles.size() > 0) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_recent, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_json_recent);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The stored value is cast back to the list type without a type check.
        recentFiles = (ArrayList<UrlEntity>) getArguments().
                getSerializable("BUNDLE_RECENT_JSON_LIST");

        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) view.findViewById(R.id.txt_no_recent_json_file);

        if (recentFiles.size() == 0) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);

        return view;
    }

    private class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {

        @Override
        public void onBindViewHolder(RecentViewHolder holder, int position) {
            holder.bind(recentFiles.get(position));
        }

        @Override
        public int getItemCount() {
            return recentFiles.size();
        }

        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(RecentFragment.this.getActivity()).inflate(R.layout.item_recent_json,
                    parent, false);
            return new RecentViewHolder(view);
        }
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Set in bind and read in onClick, so each tap acts on the path of the entry last bound to
         * this holder.
         */
        private String filePath;
        private ImageView typeIcon;
        private TextView nameText;
        private TextView dateText;

        public RecentViewHolder(View itemView) {
            super(itemView);

            typeIcon = (ImageView) itemView.findViewById(R.id.img_fileType_recent);
            nameText = (TextView) itemView.findViewById(R.id.text_json_name_recent);
            dateText = (TextView) itemView.findViewById(R.id.text_json_name_recent_date);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            File file = new File(filePath);

            // A file that no longer exists gives only a toast, with no intent.
            if (file.exists()) {
                Uri uri = FileProvider.getUriForFile(RecentFragment.this.getActivity().getApplicationContext(),
                        "com.velvedex.android.jsonconverter.fileprovider", file);

                //get the mime type of the file from its uri.
                String mimeType = RecentFragment.this.getActivity().getContentResolver().getType(uri);

                try {
                    //Open the file in a compatible app available in your phone.
                    Intent newIntent = new Intent();
                    newIntent.setAction(android.content.Intent.ACTION_VIEW);
                    newIntent.setDataAndType(uri, mimeType);
                    // Grants the receiving app read access to the content URI.
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    RecentFragment.this.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RecentFragment.this.getActivity(), R.string.no_app_found_to_open_csv,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(RecentFragment.this.getActivity(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The extension counts only when the last dot comes after the last slash or backslash. For
         * example, "/out/a.b/report" gives "" and "/out/report.csv" gives "csv". Any value other
         * than exactly "csv" gets the Excel icon.
         */
        private void bind(UrlEntity urlEntity) {
            filePath = urlEntity.getUrl();

            int pos = filePath.lastIndexOf('.');
            int pos_slash = filePath.lastIndexOf('/');
            int pos_backSlash = filePath.lastIndexOf('\\');
            int pos_sep = Math.max(pos_slash, pos_backSlash);
            String extension = pos > pos_sep ? filePath.substring(pos + 1) : "";

            Log.d("FragmentTabRecent", "extension; " + extension);
            int drawable = R.drawable.ic_excel;
            if (extension.equals("csv")) drawable = R.drawable.ic_csv;

            typeIcon.setImageResource(drawable);

            // The shown name is everything after the last '/', or the whole path when there is no
            // '/'.
            nameText.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
            // getDate is treated as epoch milliseconds and shown as day-month-year in the default
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getDefault());
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(urlEntity.getDate());
            dateText.setText(sdf.format(calendar.getTime()));
        }
    }

}
