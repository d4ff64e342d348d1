/*
 * Tests JsonConverterTask directly, outside the UI: the CSV layout for object and array roots,
 * nested arrays and dotted names, quoting and the byte order mark, numbered output names, what a
 * cancelled or failed conversion records, the order of the recent list, the preference defaults,
 * and opening an older database. Each test starts the main screen through AppDriver, so the output
 * folder preference is set, then calls convertJson with type 1 for CSV or 0 for Excel and reads
 * the files it wrote.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ClipDrawable;
import android.preference.PreferenceManager;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversionRulesTest {

    private Activity activity;
    private File out;

    @Before
    public void setUp() {
        // Starting the activity sets the output folder preference and gives a context for the
        // task's views.
        activity = startMain();
        out = outputFolder();
    }

    private JsonConverterTask task() {
        // The task only needs views to write its progress into, so these throwaway views are never
        // shown.
        return new JsonConverterTask(new ClipDrawable(new ColorDrawable(), Gravity.START, ClipDrawable.HORIZONTAL),
                new TextView(activity), new TextView(activity), new ProgressBar(activity), activity);
    }

    /** Converts the text to CSV and returns what was written. */
    private String csv(String json) throws IOException {
        JsonConverterTask task = task();
        // The stream argument is null, so the task reads the file at the path, and the output is
        // named after the input.
        task.convertJson(writeJson("in.json", json).getPath(), 1, out.getPath(), null);
        // The task records each file it writes, and the first entry is this conversion's CSV.
        return read(new File(task.getOutputPaths().get(0)));
    }

    @Test
    public void objectAndArrayRoots() throws Exception {
        // An object root gives a header of its keys and one row, every row ending in a newline
        // with a blank line after the table. An object of objects gives an empty first header with
        // the outer keys "a" and "b" down that column. An array root gives one row per element.
        assertEquals("\"name\",\"age\"\n\"a\",\"3\"\n\n", csv("{\"name\":\"a\",\"age\":3}"));
        assertEquals("\"\",\"x\",\"y\"\n\"a\",\"1\",\"2\"\n\"b\",\"3\",\"4\"\n\n",
                csv("{\"a\":{\"x\":1,\"y\":2},\"b\":{\"x\":3,\"y\":4}}"));
        assertEquals("\"name\",\"age\"\n\"a\",\"3\"\n\"b\",\"4\"\n\n",
                csv("[{\"name\":\"a\",\"age\":3},{\"name\":\"b\",\"age\":4}]"));
        // An array under a key is spread over rows with dotted headers, and a cell with no value
        // is an unquoted dash, as in the "y" row, which has no name.
        assertEquals("\"people.name\",\"people.tags\"\n\"a\",\"x\"\n-,\"y\"\n\"b\",\"z\"\n\n",
                csv("{\"people\":[{\"name\":\"a\",\"tags\":[\"x\",\"y\"]},{\"name\":\"b\",\"tags\":[\"z\"]}]}"));
    }

    @Test
    public void arraysInArraysAndBracketedNames() throws Exception {
        // Each inner array gets its own column "\<n>" by its index, so [[1,2],[3]] puts 1 and 2
        // under column 0 and then 3 under column 1.
        assertEquals("\"\\<0>\",\"\\<1>\"\n\"1\",-\n\"2\",-\n-,\"3\"\n\n", csv("[[1,2],[3]]"));
        assertEquals("\"m.\\<0>\",\"m.\\<1>\"\n\"1\",-\n-,\"3\"\n-,\"4\"\n\n", csv("{\"m\":[[1],[3,4]]}"));
        // A key that already has a dot keeps it, and a nested key is joined with a dot, spaces
        // included, as in "c.d e".
        assertEquals("\"a.b\",\"c.d e\"\n\"1\",\"2\"\n\n", csv("{\"a.b\":1,\"c\":{\"d e\":2}}"));
    }

    @Test
    public void csvQuotingByteOrderMarkAndTextWithoutTable() throws Exception {
        // Quotes inside a value are doubled, a comma stays inside the quoted cell, and a newline
        // is written as backslash-n.
        assertEquals("\"q\",\"c\",\"n\"\n\"say \"\"hi\"\"\",\"a,b\",\"one\\ntwo\"\n\n",
                csv("{\"q\":\"say \\\"hi\\\"\",\"c\":\"a,b\",\"n\":\"one\\ntwo\"}"));
        // The byte order mark is skipped, so the key is read as "bom".
        assertEquals("\"bom\"\n\"1\"\n\n", csv("\ufeff{\"bom\":1}"));

        JsonConverterTask task = task();
        task.convertJson(writeJson("plain.json", "\"just text\"").getPath(), 1, out.getPath(), null);
        // A root that is only a string writes no file and records no path.
        assertTrue(task.getOutputPaths().isEmpty());
        assertFalse(new File(out, "plain.csv").exists());
    }

    @Test
    public void takenNamesGetANumberAndEachOutputIsRecorded() throws Exception {
        File in = writeJson("data.json", "{\"v\":1}");
        List<String> written = new ArrayList<>();
        // Types 1, 1, 0, 0 give data.csv, then data (1).csv, then data.xlsx and data (1).xlsx;
        // each extension is numbered on its own.
        for (int type : new int[]{1, 1, 0, 0}) {
            JsonConverterTask task = task();
            task.convertJson(in.getPath(), type, out.getPath(), null);
            written.addAll(task.getOutputPaths());
        }
        assertEquals(Arrays.asList(new File(out, "data.csv").getPath(), new File(out, "data (1).csv").getPath(),
                new File(out, "data.xlsx").getPath(), new File(out, "data (1).xlsx").getPath()), written);
        List<String> recorded = new ArrayList<>();
        for (UrlEntity entity : ApplicationJSONConverter.getJsonDao().loadAll()) {
            recorded.add(entity.getUrl());
        }
        // The recent table holds every written path, in the order written.
        assertEquals(written, recorded);
    }

    @Test
    public void cancelledOrUnwritableConversionRecordsNothing() throws Exception {
        JsonConverterTask task = task();
        // Cancelling before the call means no output is written at all, not even a .txt.
        task.cancel();
        task.convertJson(writeJson("gone.json", "[{\"a\":1}]").getPath(), 1, out.getPath(), null);
        assertFalse(new File(out, "gone.csv").exists());
        assertFalse(new File(out, "gone.txt").exists());
        assertTrue(task.getOutputPaths().isEmpty());

        // The output folder setting names a file, so no folder can be made there.
        task = task();
        task.convertJson(writeJson("gone.json", "[{\"a\":1}]").getPath(), 1, writeJson("file", "").getPath(), null);
        assertTrue(task.getOutputPaths().isEmpty());
        // Neither run added a row to the recent table.
        assertTrue(ApplicationJSONConverter.getJsonDao().loadAll().isEmpty());
    }

    @Test
    public void silentTaskLeavesItsTextAndRecordsNothing() throws Exception {
        // The no-argument task has no views; given a stream and an empty path, it writes ".txt" in
        // the folder and records no output path.
        JsonConverterTask task = new JsonConverterTask();
        task.convertJson("", 1, out.getPath(),
                new ByteArrayInputStream("{\"speed\":1}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("\"speed\"\n\"1\"\n\n", read(new File(out, ".txt")));
        // A stream that has only part of its text available at first is read to its end.
        task.convertJson("", 1, out.getPath(), new SequenceInputStream(
                new ByteArrayInputStream("{\"speed\":".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("2}".getBytes(StandardCharsets.UTF_8))));
        assertEquals("\"speed\"\n\"2\"\n\n", read(new File(out, ".txt")));
        assertTrue(task.getOutputPaths().isEmpty());
        assertTrue(ApplicationJSONConverter.getJsonDao().loadAll().isEmpty());
    }

    @Test
    public void recentListIsNewestFirstAndDropsMissingFiles() throws Exception {
        MDL_Recent_JSONDao dao = ApplicationJSONConverter.getJsonDao();
        // The dates are 1, 2, 5 and 3, and the row with date 2 names a file that does not exist.
        dao.insert(new UrlEntity(writeJson("one.csv", "").getPath(), 1L));
        dao.insert(new UrlEntity(new File(out, "missing.csv").getPath(), 2L));
        dao.insert(new UrlEntity(writeJson("five.csv", "").getPath(), 5L));
        dao.insert(new UrlEntity(writeJson("three.csv", "").getPath(), 3L));

        // The first call removes the missing file's row from the table, leaving 3 rows.
        ApplicationJSONConverter.getRecentJsonList();
        assertEquals(3, dao.loadAll().size());
        List<Long> dates = new ArrayList<>();
        for (UrlEntity entity : ApplicationJSONConverter.getRecentJsonList()) {
            dates.add(entity.getDate());
        }
        // The list is sorted by date, newest first.
        assertEquals(Arrays.asList(5L, 3L, 1L), dates);
    }

    @Test
    public void preferenceDefaults() {
        Context context = app();
        // Clearing every preference makes each getter return its default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        assertTrue(Preferences.getString("STRING_DEFAULT_DIRECTORY", context).endsWith(File.separator + "JSON Converter"));
        for (String key : Preferences.booleanKeys) {
            assertFalse(Preferences.getBoolean(key, context));
        }
        for (String key : Preferences.intKeys) {
            assertEquals(0, (int) Preferences.getInt(key, context));
        }
        assertEquals(0f, Preferences.getFloat("FLOAT_TEST_CONVERT_SPEED", context), 0f);
        assertEquals(0L, Preferences.getLong("LONG_LAST_SHOWN_1ST_DAY_SALE", context));
        // The default for LONG_LAST_SHOWN_AD lies after the current time.
        assertTrue(Preferences.getLong("LONG_LAST_SHOWN_AD", context) > System.currentTimeMillis());
    }

    @Test
    public void olderDatabaseOpensWithItsRows() {
        File file = new File(app().getCacheDir(), "old.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The tables are built with the DAOs' own createTable, one URL row is inserted, and the
        // database is marked as version 3.
        MDL_Recent_JSONDao.createTable(new org.greenrobot.greendao.database.StandardDatabase(old), false);
        MDL_Recent_URLDao.createTable(new org.greenrobot.greendao.database.StandardDatabase(old), false);
        old.execSQL("INSERT INTO MDL__RECENT__URL (recent_url_name, time_recent) VALUES (?, ?)",
                new Object[]{"https://example.com/a.json", 7L});
        old.setVersion(3);
        old.close();

        // MigrationHelper upgrades the file to the current SCHEMA_VERSION, and the URL row must
        // survive the upgrade.
        SQLiteDatabase upgraded = new MigrationHelper(app(), file.getPath(), null).getWritableDatabase();
        assertEquals(ConverterDaoMaster.SCHEMA_VERSION, upgraded.getVersion());
        List<RecentUrl> urls = new ConverterDaoMaster(upgraded).newSession().getUrlDao().loadAll();
        upgraded.close();
        assertEquals(1, urls.size());
        assertEquals("https://example.com/a.json", urls.get(0).getUrl());
    }
}
