/*
 * Test helpers that drive the main screen through Robolectric. They grant the storage permissions,
 * set the output folder preference, start the activity, feed a file picker result back as clip
 * data, pick an output type in the dialog, and wait for the conversion thread by its name. Waiting
 * joins that thread and then runs the main looper, so the UI updates it posted take effect before
 * a test checks the views.
 */
package com.velvedex.android.jsonconverter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Drives the app as a user and the system would, for the tests. */
final class AppDriver {

    private AppDriver() {
    }

    static ApplicationJSONConverter app() {
        return (ApplicationJSONConverter) RuntimeEnvironment.getApplication();
    }

    /** The main screen, with storage granted and the output folder set to a fresh one. */
    static ActivityJSONConverterMain startMain() {
        // The folder is "JSON Converter" under external storage.
        return startMain(new File(Environment.getExternalStorageDirectory(), "JSON Converter"));
    }

    /** The main screen, with storage granted and the app's output folder setting set to out. */
    static ActivityJSONConverterMain startMain(File out) {
        Application application = app();
        // Granting first makes askStoragePermission go straight on instead of requesting.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The preference is written before the activity is built, so the conversion reads this
        // folder.
        Preferences.putString("STRING_DEFAULT_DIRECTORY", application, out.getAbsolutePath());
        return Robolectric.buildActivity(ActivityJSONConverterMain.class).setup().get();
    }

    static File outputFolder() {
        return new File(Preferences.getString("STRING_DEFAULT_DIRECTORY", app()));
    }

    static File writeJson(String name, String text) throws IOException {
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Picks the files in the system picker, then the output type (0 CSV, 1 Excel). */
    static void convert(Activity activity, int type, File... files) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            // File Uris let localPath use their paths directly, so nothing is copied into tmp.
            uris[i] = Uri.fromFile(files[i]);
        }
        convert(activity, type, uris);
    }

    static void convert(Activity activity, int type, Uri... uris) {
        // Opening the add menu and pressing the files button starts the picker intent, which is
        // checked next and answered by hand.
        activity.findViewById(R.id.fab_add).performClick();
        activity.findViewById(R.id.button_fab_files).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(Intent.ACTION_GET_CONTENT.equals(picker.intent.getAction()));
        // The first Uri makes the clip and the rest are added as items, so the fragment reads them
        // all from the clip data; at least one Uri is needed because uris[0] is read.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // The picker's own request code is replayed so the fragment takes its file branch.
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, result);
        chooseType(type);
    }

    static void chooseType(int type) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the dialog row at position type; the fragment maps position 0 to CSV.
        dialog.getListView().performItemClick(null, type, type);
        idle();
    }

    /** Waits for the conversion thread to end, then runs what it left for the UI thread. */
    static void waitForConversion() throws InterruptedException {
        // The worker is found by the name startFileConversion gives it, and join waits at most 60
        // seconds; if no such thread exists, the method only idles.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("JsonConverter")) {
                thread.join(60000);
            }
        }
        idle();
    }

    static void idle() {
        // Runs the main looper tasks that are due within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View row(Activity activity, int recyclerId, int position) {
        RecyclerView recyclerView = activity.findViewById(recyclerId);
        // Scrolling first makes the row bound, since findViewHolderForAdapterPosition returns null
        // for a row that is not shown.
        recyclerView.scrollToPosition(position);
        idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
