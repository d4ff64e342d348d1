/*
 * Exercises the settings list by row position: row 0 picks the output directory, 1 asks for the
 * upgrade, 2 opens the speed test, 3 is the replace-existing switch and 4 opens credits. Each test
 * starts ActivitySettings with or without a purchase. It then checks what a row changes: a stored
 * preference, a result intent, a shown dialog or a launched activity. Rows are addressed by index,
 * so reordering the settings list breaks these tests.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ActivitySettings startSettings(boolean hasPurchased) {
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class,
                ActivitySettings.createIntent(app(), hasPurchased)).setup().get();
        // Lets work posted during startup run, so the rows exist before a test clicks them.
        idle();
        return activity;
    }

    @Test
    public void chosenDirectoryBecomesTheOutputFolder() {
        ActivitySettings activity = startSettings(false);
        row(activity, R.id.settings_recycler_view, 0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        DirectoryChooserActivity chooserActivity = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser)
                .setup().get();
        assertFalse(chooserActivity.isFinishing());

        Intent result = new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, "/storage/chosen");
        // Replays the chooser library's answer. The path must be stored under
        // STRING_DEFAULT_DIRECTORY and shown as row 0's secondary text.
        shadowOf(activity).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, result);
        idle();
        assertEquals("/storage/chosen", Preferences.getString("STRING_DEFAULT_DIRECTORY", activity));
        assertEquals("/storage/chosen", ((TextView) row(activity, R.id.settings_recycler_view, 0)
                .findViewById(R.id.settings_secondary_text)).getText().toString());
    }

    @Test
    public void replaceSwitchMakesAConversionOverwrite() throws Exception {
        ActivitySettings settings = startSettings(false);
        ((Switch) row(settings, R.id.settings_recycler_view, 3).findViewById(R.id.settings_switch)).setChecked(true);
        assertTrue(Preferences.getBoolean("IS_REPLACE_EXISTING_FILE", settings));

        ActivityJSONConverterMain activity = startMain();
        convert(activity, 0, writeJson("same.json", "{\"v\":1}"));
        waitForConversion();
        // Same input name twice: with replace on, the second run overwrites same.csv with v=2
        // instead of writing a numbered copy, same (1).csv.
        convert(activity, 0, writeJson("same.json", "{\"v\":2}"));
        waitForConversion();
        assertEquals("\"v\"\n\"2\"\n\n", read(new File(outputFolder(), "same.csv")));
        assertFalse(new File(outputFolder(), "same (1).csv").exists());
    }

    @Test
    public void speedTestShowsTheTimeAndStoresTheSpeed() throws Exception {
        ActivitySettings activity = startSettings(false);
        row(activity, R.id.settings_recycler_view, 2).performClick();
        idle();
        SpeedTestDialog dialog = (SpeedTestDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_TEST_CONVERT_SPEED");
        dialog.getDialog().findViewById(R.id.button_run_convert_speed_test).performClick();
        TextView time = dialog.getDialog().findViewById(R.id.text_time_to_convert);
        // Polls up to 600 times 50 ms, about 30 seconds, because the test runs on a real
        // background thread; each idle delivers any posted result to the main looper.
        for (int i = 0; i < 600 && time.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.VISIBLE, time.getVisibility());
        // Whole seconds, with minutes in front only when present, for example "12s" or "1m 5s".
        assertTrue(time.getText().toString().matches("(\\d+m )?\\d+s"));
        assertTrue(Preferences.getFloat("FLOAT_TEST_CONVERT_SPEED", activity) > 0);

        // Run again starts a new test, and its button cancels it.
        dialog.getDialog().findViewById(R.id.button_cancel_run_test).performClick();
        assertEquals(View.GONE, time.getVisibility());
        dialog.getDialog().findViewById(R.id.button_run_convert_speed_test).performClick();

        // Back during a test stops it before it reaches the closed dialog.
        List<Runnable> queued = new ArrayList<>();
        // From here on, tasks are collected instead of run, so the test decides when the
        // background work runs relative to the dialog closing.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        row(activity, R.id.settings_recycler_view, 2).performClick();
        idle();
        dialog = (SpeedTestDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TEST_CONVERT_SPEED");
        dialog.getDialog().findViewById(R.id.button_run_convert_speed_test).performClick();
        // The dialog is cancelled before the queued task runs; the task then runs on its own
        // thread, and the handler records anything it throws.
        dialog.getDialog().cancel();
        idle();
        Throwable[] crash = new Throwable[1];
        Thread background = new Thread(queued.get(0));
        background.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        background.start();
        background.join();
        idle();
        assertNull(crash[0]);
    }

    @Test
    public void creditsAndUpgradeRows() {
        ActivitySettings activity = startSettings(false);
        row(activity, R.id.settings_recycler_view, 4).performClick();
        Intent credits = shadowOf(activity).getNextStartedActivity();
        ActivityCredits creditsActivity = Robolectric.buildActivity(ActivityCredits.class, credits).setup().get();
        idle();
        RecyclerView rows = creditsActivity.findViewById(R.id.recycler_credits);
        // Once laid out, the credits list shows three rows.
        assertEquals(3, rows.getChildCount());

        row(activity, R.id.settings_recycler_view, 1).performClick();
        // Without a purchase, the upgrade row finishes settings with EXTRA_PURCHASE_REQUEST for
        // the main screen to act on.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_PURCHASE_REQUEST", false));

        ActivitySettings purchased = startSettings(true);
        // With a purchase, the upgrade row's text layout is hidden.
        assertEquals(View.GONE, row(purchased, R.id.settings_recycler_view, 1)
                .findViewById(R.id.layout_text_settings).getVisibility());
    }
}
