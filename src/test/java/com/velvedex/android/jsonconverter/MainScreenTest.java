/*
 * Drives the main converter screen through Robolectric and the AppDriver helpers. Each test starts
 * the activity, feeds it picked files, content URIs or permission results, and waits with
 * waitForConversion. It then checks the written files in outputFolder(), the Convert and Recent
 * rows, toasts and dialogs. Every convert call must be followed by waitForConversion before any
 * output file, row or converting flag is inspected, because conversion runs in the background. The
 * cases cover tab setup, storage permission before the picker, CSV and Excel output, parse errors,
 * cancelling, and the back-button confirmation.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsWithConvertAndRecentTabs() {
        ActivityJSONConverterMain activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tabLayout_main);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Convert", tabs.getTabAt(0).getText().toString());
        assertEquals("Recent", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void storageIsAskedForBeforeThePickerAndADenialShowsTheMenuAgain() {
        // The activity is built directly rather than through startMain, and the first tap on the
        // files button is expected to ask for permissions instead of opening the picker.
        ActivityJSONConverterMain activity = Robolectric.buildActivity(ActivityJSONConverterMain.class).setup().get();
        activity.findViewById(R.id.fab_add).performClick();
        activity.findViewById(R.id.button_fab_files).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permission results replayed below answer with this request code and the permissions
        // that were asked for.
        assertEquals(0, request.requestCode);
        // Robolectric records a runtime permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so the picker intent is not the next one queued yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Two denials, one for each result slot: the fab menu must stay open so the user can try
        // again, and a toast explains why.
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fab_menu).getVisibility());
        assertEquals("Storage permission is needed to read and write files", ShadowToast.getTextOfLatestToast());
        // A touch on the Convert list closes the menu.
        activity.findViewById(R.id.recyclerview_json_convert)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fab_menu).getVisibility());

        // Granting both on the same request code must now launch the GET_CONTENT picker.
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void convertsPickedFilesToCsvAndListsThemAsRecent() throws Exception {
        ActivityJSONConverterMain activity = startMain();
        File first = writeJson("first.json", "[{\"name\":\"a\",\"age\":3},{\"name\":\"b\",\"age\":4}]");
        // The picker hands the second file over as content, which is copied first.
        Uri second = Uri.parse("content://com.android.providers.downloads.documents/document/second.json");
        // Robolectric's content resolver hands back this stream for the URI, so the activity can
        // copy the content without a real provider.
        shadowOf(activity.getContentResolver()).registerInputStream(second,
                new ByteArrayInputStream("{\"id\":7}".getBytes(StandardCharsets.UTF_8)));

        // Type index 0 selects CSV; the Excel test passes 1.
        convert(activity, 0, Uri.fromFile(first), second);
        waitForConversion();

        // Expected CSV: a quoted header row from the object keys in order, then one quoted row per
        // array element (the numbers 3 and 4 become "3" and "4"), then an extra empty line.
        assertEquals("\"name\",\"age\"\n\"a\",\"3\"\n\"b\",\"4\"\n\n", read(new File(outputFolder(), "first.csv")));
        // A single object converts like a one-element array: header "id", then value "7".
        assertEquals("\"id\"\n\"7\"\n\n", read(new File(outputFolder(), "second.csv")));
        // Converted rows show the output's name.
        assertEquals("first.csv", ((TextView) row(activity, R.id.recyclerview_json_convert, 0)
                .findViewById(R.id.text_json_name)).getText().toString());
        assertEquals("second.csv", ((TextView) row(activity, R.id.recyclerview_json_convert, 1)
                .findViewById(R.id.text_json_name)).getText().toString());
        RecyclerView recent = activity.findViewById(R.id.recyclerview_json_recent);
        // Both outputs are also added to the Recent list.
        assertEquals(2, recent.getAdapter().getItemCount());
        // Once waitForConversion returns, the application-wide converting flag must be cleared.
        assertFalse(app().isConverting());

        // A tap on a converted row opens it through the FileProvider.
        row(activity, R.id.recyclerview_json_convert, 1).performClick();
        // The view intent must carry a content URI under the app's FileProvider authority rather
        // than a file URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.velvedex.android.jsonconverter.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("second.csv"));

        // So does a tap on a recent one.
        row(activity, R.id.recyclerview_json_recent, 0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void convertsToExcelAfterTheScreenIsRecreated() throws Exception {
        // A first activity is started, then a second one is built and recreated, so conversion has
        // to work on an instance created after a configuration change.
        startMain();
        ActivityJSONConverterMain activity = Robolectric.buildActivity(ActivityJSONConverterMain.class)
                .setup().recreate().get();
        // Type index 1 writes table.xlsx, named after the input.
        convert(activity, 1, writeJson("table.json", "[{\"x\":1,\"y\":\"two\"},{\"x\":3,\"y\":\"four\"}]"));
        waitForConversion();

        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(outputFolder(), "table.xlsx"))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("x", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("two", sheet.getRow(1).getCell(1).getStringCellValue());
            // Row 0 holds the headers, and numbers are written as text cells: x of the second
            // element reads back as the string "3".
            assertEquals("3", sheet.getRow(2).getCell(0).getStringCellValue());
        }
        assertEquals("table.xlsx", ((TextView) row(activity, R.id.recyclerview_json_convert, 0)
                .findViewById(R.id.text_json_name)).getText().toString());
    }

    @Test
    public void badJsonShowsTheParserErrorAndTheTextNearIt() throws Exception {
        ActivityJSONConverterMain activity = startMain();
        convert(activity, 0, writeJson("bad.json", "{\"fine\": 1, \"broken\": }"));
        waitForConversion();

        ImageView icon = row(activity, R.id.recyclerview_json_convert, 0).findViewById(R.id.button_item_convert_json);
        // A failed conversion swaps the row's convert button for the error drawable.
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());

        row(activity, R.id.recyclerview_json_convert, 0).performClick();
        idle();
        // The dialog is found through the first fragment's child fragment manager, under the tag
        // DIALOG_TEST_CONVERT_SPEED.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("DIALOG_TEST_CONVERT_SPEED");
        assertTrue(dialog instanceof ParseErrorDialogFragment);
        TextView info = dialog.getDialog().findViewById(R.id.text_parse_error_info);
        TextView near = dialog.getDialog().findViewById(R.id.text_parse_error_near);
        assertTrue(info.getText().toString().startsWith("Expected value at 1:23"));
        // The near text is the stretch of input that ends at the failure point: it begins inside
        // "fine" and runs to the closing brace.
        assertEquals("fine\": 1, \"broken\": }", near.getText().toString());
    }

    @Test
    public void cancelWritesNothingAndBackAsksFirst() throws Exception {
        // With 3000 objects, the conversion is still running when cancel is clicked right after
        // convert.
        StringBuilder rows = new StringBuilder("{\"rows\": [");
        for (int i = 0; i < 3000; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"id\": ").append(i).append(", \"tags\": [\"a\", \"b\"]}");
        }
        File big = writeJson("big.json", rows.append("]}").toString());
        ActivityJSONConverterMain activity = startMain();

        convert(activity, 0, big);
        assertTrue(app().isConverting());
        activity.findViewById(R.id.button_cancel_conversion).performClick();
        waitForConversion();
        // Neither the CSV nor a .txt file may be left behind after cancelling.
        assertFalse(new File(outputFolder(), "big.csv").exists());
        assertFalse(new File(outputFolder(), "big.txt").exists());
        assertEquals("Conversion cancelled", ShadowToast.getTextOfLatestToast());
        View cancelled = row(activity, R.id.recyclerview_json_convert, 0);
        // The cancelled row's progress bar is hidden again.
        assertEquals(View.GONE, cancelled.findViewById(R.id.progressBar_load_convert_json).getVisibility());

        convert(activity, 0, big);
        // Back during a running conversion must open a confirmation dialog rather than finish the
        // activity.
        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        // Confirming stops the conversion and finishes the activity; the later wait checks that
        // the stopped job still writes no output.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app().isConverting());
        assertTrue(activity.isFinishing());
        waitForConversion();
        assertFalse(new File(outputFolder(), "big.csv").exists());
    }
}
