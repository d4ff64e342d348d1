/*
 * Shows a list of JSON files and each file's conversion state: converted, in progress, waiting
 * while loading, or failed to parse. The row data sits in lists that run in parallel by position:
 * fileNames, converted and errors. The adapter's constructor and updateFiles replace these lists,
 * so the fragment and the adapter share one set of state. A host calls setFileNames after
 * onCreateView has run, then setFilePaths, then markConverted or setError for each position as
 * results arrive. Tapping a row opens its output file, or shows where a parse error happened;
 * touches on the list are forwarded to a static callback.
 */
package com.velvedex.android.jsonconverter;

import com.eclipsesource.json.ParseException;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConvertFragment extends androidx.fragment.app.Fragment {

    private TextView emptyView;
    /**
     * Row names, indexed by row position; the adapter's constructor and updateFiles assign this
     * list, so it stays null until onCreateView has built the adapter.
     */
    private ArrayList<String> fileNames;
    /**
     * Parallel to fileNames: an entry is true once that row's output is done; updateFiles fills it
     * with false, one entry per name.
     */
    private ArrayList<Boolean> converted;
    /**
     * Output paths by row position; a path containing "ParseException:" marks a failed file whose
     * source path follows that prefix.
     */
    private ArrayList<String> filePaths;
    /**
     * Parallel to fileNames; an entry is null where the row has no parse error.
     */
    private ArrayList<ParseException> errors;
    private RecyclerView recyclerView;
    private ConvertAdapter adapter;
    /**
     * The value 1 selects the CSV icon and ".csv" in bind; any other value selects the Excel icon
     * and ".xlsx".
     */
    private int convertType;
    /**
     * While true, rows that are not yet converted show a static icon instead of the progress bar.
     */
    private boolean loading = false;

    /**
     * Rebinds every row so each one picks up the new selection flag in bind.
     */
    public void enableSelectionMode() {
        ConvertAdapter adapter = (ConvertAdapter) recyclerView.getAdapter();
        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        // The old size is kept so that each former row can be reported as removed after the list
        // is replaced.
        int length = fileNames.size();
        fileNames = new ArrayList<>();

        // Removed from the end, so each index is still inside the list when it is reported.
        for (int i = length - 1; i >= 0; i--) {
            adapter.notifyItemRemoved(i);
        }

        // fileNames was just replaced by an empty list, so this always shows the empty view.
        if (fileNames.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes rows starting at the first unconverted one. For example, with converted [true,
     * false, true] the refresh starts at index 1; if every row is converted, nothing is notified.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;

        ArrayList<Boolean> converted = getConverted();

        for (int i = 0; i < converted.size(); i++) {
            if (!converted.get(i)) {
                adapter.notifyItemRangeChanged(i, converted.size());
                break;
            }
        }
    }

    public ArrayList<Boolean> getConverted() {
        return converted;
    }

    public void setConvertType(int convertType) {
        this.convertType = convertType;
    }

    /**
     * Sets the row's flag through the adapter, then rebinds only that row so it shows the success
     * icon.
     */
    public void markConverted(int position) {
        ConvertAdapter adapter = (ConvertAdapter) recyclerView.getAdapter();
        adapter.markConverted(position);
        adapter.notifyItemChanged(position);
    }

    public interface TouchCallback {
        void onTouch();
    }

    /**
     * Static, so one callback serves every instance: newInstance sets it and onDestroy of any
     * instance clears it.
     */
    public static TouchCallback listener;

    /**
     * The assignment compiles only because FragmentJSONConverterMain implements TouchCallback.
     */
    public static ConvertFragment newInstance(FragmentJSONConverterMain callback) {
        listener = callback;
        return new ConvertFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    /**
     * Requires onCreateView to have run, because recyclerView is used here. updateFiles assigns
     * this.fileNames, so the size check below sees the new list.
     */
    public void setFileNames(ArrayList<String> fileNames) {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ConvertAdapter(fileNames));
        }

        loading = false;
        // Paths set before this call are dropped, so setFilePaths has to be called after it.
        setFilePaths(new ArrayList<String>());
        ConvertAdapter adapter = (ConvertAdapter) recyclerView.getAdapter();
        adapter.updateFiles(fileNames);

        if (this.fileNames.size() == 0) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);

        // A full rebind is used because the number of rows can change.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_convert, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_json_convert);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The constructor assigns an empty fileNames list and empty converted and errors lists;
        // the size check below depends on that having happened first.
        adapter = new ConvertAdapter(new ArrayList<String>());
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) view.findViewById(R.id.txt_no_convert_json_file);
        if (fileNames.size() == 0) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the RecyclerView still scroll and dispatch clicks after the
                // callback runs.
                listener.onTouch();
                return false;
            }
        });

        return view;
    }

    /**
     * position must be below the size that updateFiles gave errors. The method stores the error,
     * rebinds the row, then logs the new error and every stored one.
     */
    public void setError(int position, ParseException error) {
        ConvertAdapter adapter = (ConvertAdapter) recyclerView.getAdapter();
        adapter.setError(position, error);
        adapter.notifyItemChanged(position);

        Log.e("FragmentTabConvert", "rock: " + error.getLocalizedMessage());
        for (int i = 0; i < errors.size(); i++) {
            if (errors.get(i) != null)
            Log.e("FragmentTabConvert", errors.get(i).getLocalizedMessage());
        }
    }

    public void setFilePaths(ArrayList<String> filePaths) {
        // The list reference is kept as given, so entry i is the output path for row i.
        this.filePaths = filePaths;
    }

    /**
     * Keeps only the selection flag itself; every row value is read from the fragment's lists at
     * bind time.
     */
    public class ConvertAdapter extends RecyclerView.Adapter<ConvertViewHolder> {

        @Override
        public void onBindViewHolder(ConvertViewHolder holder, int position) {
            boolean hasError = errors.get(position) != null;
            Log.d("FragmentTabConvert", "hasError: " + hasError);
            // converted and errors must hold at least as many entries as fileNames, because
            // getItemCount reads only fileNames.
            holder.bind(fileNames.get(position), converted.get(position),
                    selectionMode, hasError);
        }

        private boolean selectionMode;

        public void markConverted(int position) {
            // updateFiles fills every slot with false, so for any position below the name count
            // this sets the flag.
            if (converted.get(position) != null)
                converted.set(position, true);
        }

        @Override
        public ConvertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ConvertFragment.this.getActivity())
                    .inflate(R.layout.item_convert_json, parent, false);
            return new ConvertViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Row count comes from fileNames alone.
            return fileNames.size();
        }

        public ConvertAdapter(ArrayList<String> fileNames) {
            ConvertFragment.this.fileNames = fileNames;
            this.selectionMode = false;
            converted = new ArrayList<>();
            errors = new ArrayList<>();
        }

        /**
         * Rebuilds the row state for the new names; for example, 3 names give converted [false,
         * false, false] and errors [null, null, null].
         */
        public void updateFiles(ArrayList<String> fileNames) {
            ConvertFragment.this.fileNames = fileNames;
            converted = new ArrayList<>();
            errors = new ArrayList<>();

            for (int i = 0; i < ConvertFragment.this.fileNames.size(); i++) {
                converted.add(false);
            }

            for (int i = 0; i < ConvertFragment.this.fileNames.size(); i++) {
                errors.add(null);
            }
        }

        public void setError(int position, ParseException error) {
            errors.set(position, error);
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }
    }

    public class ConvertViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView typeIcon;
        private ImageView actionIcon;
        private ProgressBar progressBar;

        public ConvertViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.text_json_name);
            typeIcon = (ImageView) itemView.findViewById(R.id.img_fileType);
            actionIcon = (ImageView) itemView.findViewById(R.id.button_item_convert_json);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_load_convert_json);
        }

        /**
         * Order of precedence: a converted row shows the success icon, then a row that is not
         * loading shows the progress bar, then a loading row shows a static icon. An error then
         * overrides the icons.
         */
        private void bind(String name, boolean convert, boolean selectable, boolean showError) {
            nameText.setText(name);
            if (convert) {
                progressBar.setVisibility(View.GONE);

                actionIcon.setImageResource(R.drawable.ic_successful);
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setClickable(false);

                int drawable = R.drawable.ic_excel;

                if (convertType == 1) drawable = R.drawable.ic_csv;

                typeIcon.setImageResource(drawable);

                String extension = ".xlsx";

                if (convertType == 1) extension = ".csv";

                // Every ".json" in the shown name is replaced; for example, with convertType 1,
                // "data.json" is shown as "data.csv".
                nameText.setText(nameText.getText().toString().replace(".json", extension));
            } else if (!loading) {
                typeIcon.setImageResource(R.drawable.ic_json);

                progressBar.setVisibility(View.VISIBLE);

                actionIcon.setVisibility(View.GONE);
                actionIcon.setClickable(false);
            } else if (loading) {
                typeIcon.setImageResource(R.drawable.ic_json);

                progressBar.setVisibility(View.GONE);

                actionIcon.setImageResource(R.drawable.ic_drag_drop_txt);
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setClickable(false);
            }

            // Runs after the branches above, so the error icon replaces whatever they set.
            if (showError) {
                typeIcon.setImageResource(R.drawable.ic_json);

                progressBar.setVisibility(View.GONE);

                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setImageResource(R.drawable.ic_error);
            }

            itemView.setClickable(selectable);
            // A click has three outcomes: open an existing output file, show a dialog for a
            // parse-error path, or show a toast that the file does not exist.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There may be fewer paths than rows; for example, with 2 paths and 5 rows,
                    // taps on rows 2 to 4 show the not-exist toast.
                    if (getAdapterPosition() < filePaths.size()) {
                        File adapterPath = new File(filePaths.get(getAdapterPosition()));

                        Log.d("FragmentTabConvert", "adapterPath: " + adapterPath.getAbsolutePath());
                        if (adapterPath.exists()) {
                            // The file is shared as a content URI from FileProvider, and the MIME
                            // type is resolved from that URI.
                            Uri uri = FileProvider.getUriForFile(ConvertFragment.this.getActivity().getApplicationContext(),
                                    "com.velvedex.android.jsonconverter.fileprovider", adapterPath);
                            String mimeType = ConvertFragment.this.getActivity().getContentResolver().getType(uri);
                            try {

                                //Open the file in a compatible app available in your phone.
                                Intent newIntent = new Intent();
                                newIntent.setAction(android.content.Intent.ACTION_VIEW);
                                newIntent.setDataAndType(uri, mimeType);
                                // Without this flag, the receiving app could not read the content
                                // URI.
                                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                ConvertFragment.this.startActivity(newIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(ConvertFragment.this.getActivity(), R.string.no_app_found_to_open_csv,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (filePaths.get(getAdapterPosition()).contains("ParseException:")) {
                                ParseException error = errors.get(getAdapterPosition());

                                // Character offset of the parse failure in the source text; it is
                                // the centre of the snippet below.
                                int errorPosition = error.getLocation().offset;

                                FileInputStream inputStream = null;

                                // Removing the marker prefix leaves the path of the source JSON
                                // file.
                                String filePath = filePaths.get(getAdapterPosition()).replace("ParseException:", "");

                                try {
                                    inputStream = new FileInputStream(filePath);
                                } catch (IOException e) {
                                    Log.e("FragmentTabConvert", "no file found");
                                }

                                Log.d("FragmentTabConvert", "filePath: " + filePath);

                                String wholeJson = JsonConverterTask.readStream(inputStream);

                                // The snippet is clamped to the text. For example, offset 10 in a
                                // 100-character text gives 0 to 30, and offset 95 gives 75 to 100.
                                int startPosition = errorPosition - 20;

                                if (startPosition < 0) startPosition = 0;

                                int endPosition = errorPosition + 20;

                                if (endPosition > wholeJson.length())
                                    endPosition = wholeJson.length();

                                String subString = wholeJson.substring(startPosition, endPosition);

                                Log.d("FragmentTabConvert", "error is near: " + subString);

                                androidx.fragment.app.FragmentManager fragmentManager = ConvertFragment.this.getFragmentManager();
                                // The dialog shows the parser's message together with the clamped
                                // snippet.
                                ParseErrorDialogFragment parseErrorDialogFragment =
                                        ParseErrorDialogFragment.newInstance(
                                                error.getLocalizedMessage(), subString);
                                parseErrorDialogFragment.show(fragmentManager, "DIALOG_TEST_CONVERT_SPEED");
                            } else {
                                Toast.makeText(ConvertFragment.this.getActivity(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(ConvertFragment.this.getActivity(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }
    }
}
