/*
 * Runs the app once as a manual tool driven by system properties, not as an assertion test. It
 * first starts the main screen with the chosen output folder. It then converts any given files,
 * waits for them, and prints the rows before drawing the screen. The screenshot is taken after the
 * conversion has finished, so the rows shown include the outputs.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric, as a device would (see README): with -Dfiles (JSON
 * files, comma-separated) and -Dtype (csv or excel) it picks and converts them into -Dout (default
 * target/output), set as the app's output folder; it prints the files written and what the tabs
 * show, and writes a screenshot to -Dscreenshot (default target/screenshot.png).
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityJSONConverterMain activity = startMain(new File(System.getProperty("out", "target/output")));
        String files = System.getProperty("files", "");
        // An empty or unset files property skips conversion; the starting screen is still printed
        // and captured.
        if (!files.isEmpty()) {
            String[] paths = files.split(",");
            File[] picked = new File[paths.length];
            for (int i = 0; i < paths.length; i++) {
                // Relative entries are resolved against the JVM's working directory.
                picked[i] = new File(paths[i]).getAbsoluteFile();
            }
            // Any type other than exactly "excel", including none, converts to CSV with index 0.
            convert(activity, "excel".equals(System.getProperty("type")) ? 1 : 0, picked);
            waitForConversion();
            // The application's recent list serves as the record of the files written.
            for (UrlEntity output : ApplicationJSONConverter.getRecentJsonList()) {
                System.out.println("output: " + output.getUrl());
            }
        }
        printRows(activity, "Convert", R.id.recyclerview_json_convert, R.id.text_json_name);
        printRows(activity, "Recent", R.id.recyclerview_json_recent, R.id.text_json_name_recent);

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out window; NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog lives in its own window, so it is drawn separately and centred over the
        // activity; for example, a 900-pixel-wide dialog on a 1080-pixel screen is shifted 90
        // pixels right.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so Android ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot);
    }

    /**
     * Prints the adapter's count and then one indented name per row, using the name view id that
     * belongs to each tab's item layout.
     */
    private static void printRows(ActivityJSONConverterMain activity, String tab, int recyclerId, int nameId) {
        RecyclerView recyclerView = activity.findViewById(recyclerId);
        System.out.println(tab + " tab: " + recyclerView.getAdapter().getItemCount() + " rows");
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) row(activity, recyclerId, i).findViewById(nameId)).getText());
        }
    }
}
