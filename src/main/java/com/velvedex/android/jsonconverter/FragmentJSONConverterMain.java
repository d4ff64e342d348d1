/*
 * Lets the user pick JSON files through the system picker or URLs through ActivityURL, asks for an
 * output type in a dialog, makes sure storage may be used, and then converts each source with a
 * JsonConverterTask on a background thread named "JsonConverter". The fields sources, fromUrls and
 * convertType carry the user's choice from onActivityResult through chooseOutputType to
 * startFileConversion, and the thread works on copies of the first two. The application's
 * converting flag is shared between the UI thread and that thread: cancelOperation clears it, and
 * the loop stops at its next check. When the loop ends, the results go back to the UI thread,
 * which fills the Convert tab, refreshes the Recent tab, hides the progress panel and, for a run
 * that was not cancelled, counts it toward the review prompt. The settings and purchase screens
 * are opened for a result, each under its own request code.
 */
package com.velvedex.android.jsonconverter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.eclipsesource.json.ParseException;
import com.google.android.material.tabs.TabLayout;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The main screen: the Convert and Recent tabs, the menu of sources (JSON files or URLs) and the
 * progress of a running conversion.
 */
public class FragmentJSONConverterMain extends Fragment implements ConvertFragment.TouchCallback {

    /**
     * Request codes for startActivityForResult, which onActivityResult tells apart, so each one
     * must differ; the permission requests use their own codes, 0 and 1.
     */
    private static final int REQUEST_PICK_FILES = 10;
    private static final int REQUEST_URLS = 11;
    private static final int REQUEST_SETTINGS = 12;
    private static final int REQUEST_PURCHASE = 13;
    /**
     * Both permissions are always requested together, even when only one of them is missing.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ApplicationJSONConverter app;
    private TabPagerAdapter pagerAdapter;
    private View fabMenu;
    private View progressLayout;
    private ImageView levelImage;
    private TextView percentText;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * The task of the latest conversion, which cancelOperation stops; each start replaces it.
     */
    private JsonConverterTask converterTask;
    /** Local file paths, or URLs when fromUrls is set. */
    private ArrayList<String> sources = new ArrayList<>();
    /**
     * Set together with sources in onActivityResult, and decides whether startFileConversion
     * downloads each source before converting it.
     */
    private boolean fromUrls;
    /**
     * Written by chooseOutputType on the UI thread and read by the conversion thread each time it
     * calls convertJson.
     */
    private int convertType;
    /**
     * Handed to the settings screen, and set to true only when the purchase screen returns
     * EXTRA_HAS_PURCHASED; it is not saved here, so a new fragment starts at false.
     */
    private boolean hasPurchased;

    public static FragmentJSONConverterMain newInstance() {
        return new FragmentJSONConverterMain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_json_converter_main, container, false);
        // The application holds the converting flag that the conversion thread checks.
        app = (ApplicationJSONConverter) getActivity().getApplication();

        Toolbar toolbar = view.findViewById(R.id.toolbar_main);
        toolbar.inflateMenu(R.menu.menu_main);
        // The listener does not check which item was clicked, so every item of the menu opens
        // settings.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivityForResult(ActivitySettings.createIntent(getActivity(), hasPurchased), REQUEST_SETTINGS);
                return true;
            }
        });

        // The tabs are child fragments, so the pager uses the child fragment manager; position 0
        // is Convert and 1 is Recent, which startFileConversion relies on.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // The Convert tab gets this fragment as its TouchCallback, so a touch there calls onTouch
        // and closes the add menu.
        pagerAdapter.addFragment(ConvertFragment.newInstance(this), getString(R.string.convert));
        pagerAdapter.addFragment(RecentFragment.newInstance(ApplicationJSONConverter.getRecentJsonList()),
                getString(R.string.recent));
        ViewPager viewPager = view.findViewById(R.id.viewPager_main);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) view.findViewById(R.id.tabLayout_main)).setupWithViewPager(viewPager);

        progressLayout = view.findViewById(R.id.layout_progress);
        levelImage = view.findViewById(R.id.img_progress_level);
        percentText = view.findViewById(R.id.text_progress_percent);
        statusText = view.findViewById(R.id.text_progress_status);
        progressBar = view.findViewById(R.id.progress_file);
        view.findViewById(R.id.button_cancel_conversion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True, so the user sees a toast saying the conversion was cancelled.
                cancelOperation(true);
            }
        });

        fabMenu = view.findViewById(R.id.layout_fab_menu);
        view.findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button toggles the menu between shown and gone.
                fabMenu.setVisibility(fabMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.button_fab_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.setVisibility(View.GONE);
                // Request code 0 makes askStoragePermission open the picker once storage may be
                // used.
                askStoragePermission(0);
            }
        });
        view.findViewById(R.id.button_fab_urls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.setVisibility(View.GONE);
                // ActivityURL returns its list under EXTRA_URL_LIST, which onActivityResult reads
                // for REQUEST_URLS.
                startActivityForResult(new Intent(getActivity(), ActivityURL.class), REQUEST_URLS);
            }
        });
        return view;
    }

    @Override
    public void onTouch() {
        fabMenu.setVisibility(View.GONE);
    }

    public void showFabMenu() {
        fabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Goes straight on when storage may be used; otherwise the activity asks, and its
     * onRequestPermissionsResult goes on by the request code: 0 opens the picker, 1 converts.
     */
    private void askStoragePermission(int requestCode) {
        for (String permission : STORAGE_PERMISSIONS) {
            // The first missing permission ends the loop and the method, so the picker or the
            // conversion starts only from the activity's permission callback.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), STORAGE_PERMISSIONS, requestCode);
                return;
            }
        }
        if (requestCode == 0) {
            openFilePicker();
        } else {
            startFileConversion();
        }
    }

    public void openFilePicker() {
        // Any type may be picked, and several at once; several picks come back as clip data and a
        // single one may come back only as the intent's data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_PICK_FILES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one with no intent, is ignored and leaves the previous sources as
        // they were.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_FILES) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            // Both places are checked because a single pick may arrive only in getData.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // A new pick replaces the old sources rather than adding to them. A file that
            // localPath cannot make local is skipped after its toast, and the type dialog opens
            // only when at least one path is left.
            sources = new ArrayList<>();
            for (Uri uri : uris) {
                String path = localPath(uri);
                if (path != null) {
                    sources.add(path);
                }
            }
            fromUrls = false;
            if (sources.size() > 0) {
                chooseOutputType();
            }
        } else if (requestCode == REQUEST_URLS) {
            // The URLs replace sources and are marked for download.
            sources = data.getStringArrayListExtra("EXTRA_URL_LIST");
            fromUrls = true;
            chooseOutputType();
        } else if (requestCode == REQUEST_SETTINGS && data.getBooleanExtra("EXTRA_PURCHASE_REQUEST", false)) {
            openPurchaseScreen();
        } else if (requestCode == REQUEST_PURCHASE && data.getBooleanExtra("EXTRA_HAS_PURCHASED", false)) {
            hasPurchased = true;
        }
    }

    /**
     * A file:// result is used by its path; a content:// one is copied into the tmp folder first,
     * so that every file has a path.
     */
    private String localPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The name starts as the Uri's last path segment and is replaced by the provider's display
        // name when the query returns a row.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // Only the part after the last '/' is kept, so "docs/a.json" becomes "a.json" directly in
        // tmp; a file already there with that name is overwritten.
        File file = new File(tmpFolder(), name.substring(name.lastIndexOf('/') + 1));
        try {
            // No task and a length of 0 mean that no progress is reported; copy also closes the
            // stream it is given.
            copy(getActivity().getContentResolver().openInputStream(uri), file, null, 0);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private static File tmpFolder() {
        // mkdirs does nothing when the folder exists; if the folder cannot be made, writing into
        // it throws an IOException, which the callers catch.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "JSON Converter"
                + File.separator + "tmp");
        folder.mkdirs();
        return folder;
    }

    private void chooseOutputType() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_output_type)
                .setItems(R.array.output_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first item is CSV (1), the second Excel (0).
                        convertType = which == 0 ? 1 : 0;
                        // Request code 1 makes askStoragePermission start the conversion once
                        // storage may be used.
                        askStoragePermission(1);
                    }
                })
                .show();
    }

    /**
     * Converts the sources on a background thread, downloading each URL first, and shows the
     * results in the Convert and Recent tabs when done.
     */
    public void startFileConversion() {
        // The activity, a copy of the sources, the mode and the output folder are taken on the UI
        // thread, so the worker uses one fixed set even if the fields change while it runs.
        final Activity activity = getActivity();
        final ArrayList<String> toConvert = new ArrayList<>(sources);
        final boolean downloads = fromUrls;
        final String outputFolder = Preferences.getString("STRING_DEFAULT_DIRECTORY", activity);
        ArrayList<String> names = new ArrayList<>();
        for (String source : toConvert) {
            // A file's shown name is everything after the last '/', so "/sdcard/x/data.json"
            // becomes "data.json"; a URL's name comes from downloadName.
            names.add(downloads ? downloadName(source) : source.substring(source.lastIndexOf('/') + 1));
        }

        // The flag is set before the thread starts, so the loop's first check passes;
        // cancelOperation clears it to stop the loop.
        app.setConverting(true);
        // After a restore the pager shows restored tabs, not the ones made in onCreateView.
        final ConvertFragment convertFragment = (ConvertFragment) pagerAdapter.getRegisteredFragment(0);
        final RecentFragment recentFragment = (RecentFragment) pagerAdapter.getRegisteredFragment(1);
        convertFragment.setConvertType(convertType);
        convertFragment.setFileNames(names);
        // The task writes its progress into these views, so the level image's drawable must be a
        // ClipDrawable.
        final JsonConverterTask task = new JsonConverterTask((ClipDrawable) levelImage.getDrawable(),
                percentText, statusText, progressBar, activity);
        converterTask = task;
        // There are 6 units per source, doubled when downloading; for example, 3 URLs give 6 * 3 *
        // 2 = 36.
        task.setTotalProgress(6 * toConvert.size() * (downloads ? 2 : 1));
        progressLayout.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked before each source, so a cancel takes effect between
                // sources; index i is kept even when a source is skipped, so each row still
                // matches its name.
                for (int i = 0; i < toConvert.size() && app.isConverting(); i++) {
                    String path = toConvert.get(i);
                    if (downloads) {
                        path = download(activity, task, toConvert.get(i), names.get(i));
                        if (path == null) {
                            // download has already shown a toast for a failed fetch; this source
                            // is skipped and its row is left unmarked.
                            continue;
                        }
                    }
                    final int position = i;
                    try {
                        // The stream argument is null, so the task reads the file at path; the
                        // tests pass a stream there instead.
                        task.convertJson(path, convertType, outputFolder, null);
                        if (!app.isConverting()) {
                            // A cancel during convertJson ends the loop without marking the row as
                            // converted.
                            break;
                        }
                        // View changes made from the worker have to go through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                convertFragment.markConverted(position);
                            }
                        });
                    } catch (final ParseException e) {
                        // A downloaded source is recorded as a parse error, while a local file is
                        // handed to copyFailedParse; either way the row shows the error and the
                        // loop goes on to the next source.
                        if (downloads) {
                            task.addParseError(path);
                        } else {
                            task.copyFailedParse(path);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                convertFragment.setError(position, e);
                            }
                        });
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Read before the flag is cleared below; it is false only when
                        // cancelOperation cleared the flag during the run.
                        boolean finished = app.isConverting();
                        convertFragment.setFilePaths(task.getOutputPaths());
                        convertFragment.setLoading(true);
                        convertFragment.enableSelectionMode();
                        // The recent list is read again because the conversion added entries to
                        // it.
                        recentFragment.setRecentFiles(ApplicationJSONConverter.getRecentJsonList());
                        resetProgress();
                        app.setConverting(false);
                        if (finished) {
                            countConversionForReview(activity);
                        }
                    }
                });
            }
        }, "JsonConverter").start();
    }

    /**
     * A URL ending in "/data" gives "data.json", one ending in "/a.json" stays "a.json", and one
     * with no last segment gives "download.json"; two URLs with the same last segment share a tmp
     * file, so the second download overwrites the first.
     */
    private static String downloadName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "download";
        }
        return name.endsWith(".json") ? name : name + ".json";
    }

    /**
     * Downloads the URL into the tmp folder and returns the file's path, or null with a toast
     * when it cannot be fetched.
     */
    private static String download(final Activity activity, JsonConverterTask task, final String url, String name) {
        File file = new File(tmpFolder(), name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTP 200 counts as success; any other code is thrown as an IOException so it
            // takes the same path as a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the length is unknown, and copy then reports no
            // percentages.
            copy(connection.getInputStream(), file, task, connection.getContentLength());
            // A final 100 with the true flag is sent after the copy even when no percentages were
            // reported along the way.
            task.updateDownloadProgress(100, name, true);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // download runs on the conversion thread, so the toast is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.download_failed, url), Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
    }

    /** Copies the stream into the file, telling the task the percentage when it is given one. */
    private static void copy(InputStream in, File file, JsonConverterTask task, int length) throws IOException {
        // Both streams are closed when the copy ends, whether or not it fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                if (task != null && length > 0) {
                    // The product is taken in long, so large files do not overflow int; for
                    // example, 4096 bytes done of 8192 gives 50.
                    task.updateDownloadProgress((int) (done * 100 / length), file.getName(), false);
                }
            }
        }
    }

    /**
     * Stops the running conversion; nothing more is written. The cancel button passes true, for
     * a toast that says so.
     */
    public void cancelOperation(boolean showToast) {
        // Before the first conversion there is no task, and only the flag and the views are reset.
        if (converterTask != null) {
            converterTask.cancel();
        }
        // Clearing the flag stops the worker's loop and makes its final UI step see finished as
        // false, so a cancelled run is not counted for the review.
        app.setConverting(false);
        resetProgress();
        if (showToast) {
            Toast.makeText(getActivity(), R.string.conversion_cancelled, Toast.LENGTH_SHORT).show();
        }
    }

    private void resetProgress() {
        progressLayout.setVisibility(View.GONE);
        // Level 0 leaves the clip drawable empty.
        levelImage.getDrawable().setLevel(0);
        percentText.setText("");
        statusText.setText("");
        progressBar.setProgress(0);
    }

    /** Every third finished conversion asks for a review, unless the user rated or opted out. */
    private void countConversionForReview(Context context) {
        // The count goes up once per finished conversion and resets to 0 on reaching 3, whether or
        // not the dialog shows; a stored 2 becomes 3, then 0 with the dialog, while a stored 0 is
        // saved as 1.
        int count = Preferences.getInt("INT_NUM_CONVERSION_SINCE_REVIEW_DIALOG", context) + 1;
        if (count >= 3) {
            count = 0;
            if (!Preferences.getBoolean("DID_USER_RATE", context)
                    && !Preferences.getBoolean("DONT_SHOW_REVIEW_DIALAOG_AGAIN", context)) {
                ReviewDialogFragment.newInstance().show(getFragmentManager(), "DIALOG_REVIEW");
            }
        }
        Preferences.putInt("INT_NUM_CONVERSION_SINCE_REVIEW_DIALOG", context, count);
    }

    /**
     * The discount is offered from the first opening to the end of that day; after it, the plain
     * offer.
     */
    private void openPurchaseScreen() {
        Context context = getActivity();
        // 0 means the sale has never been shown, which is the preference's default.
        long firstShown = Preferences.getLong("LONG_LAST_SHOWN_1ST_DAY_SALE", context);
        long now = System.currentTimeMillis();
        // The day is compared in the device's default time zone.
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        Intent intent;
        // On the first opening the current time is saved and used as the start of the discount.
        if (firstShown == 0) {
            Preferences.putLong("LONG_LAST_SHOWN_1ST_DAY_SALE", context, now);
            intent = ActivityPurchaseScreen.createDiscountIntent(context, 1, now);
        } else if (new LocalDate(firstShown, zone).equals(new LocalDate(now, zone))) {
            intent = ActivityPurchaseScreen.createDiscountIntent(context, 1, firstShown);
        } else {
            // The saved time is never cleared here, so once that day has passed the discount is
            // not offered again.
            intent = ActivityPurchaseScreen.createIntent(context, 1);
        }
        startActivityForResult(intent, REQUEST_PURCHASE);
    }
}
