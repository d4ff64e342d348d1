/*
 * Tests the URL screen and the download path. The screen checks typed URLs and keeps an added list
 * and a recent list backed by the URL DAO. It returns the chosen URLs as EXTRA_URL_LIST, and the
 * main screen then downloads each URL and converts it. Tests seed the DAO before starting the
 * screen so the recent list has rows. A local HttpServer on a free port serves JSON, so downloads
 * run over real HTTP.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

    @Test
    public void urlScreenReturnsAddedAndTickedUrlsAndStoresThemOnce() {
        // Seeded before the activity starts, so old.json is the recent list's first row.
        ApplicationJSONConverter.getUrlDao().insert(new RecentUrl("https://example.com/old.json", 1L));
        ActivityURL activity = Robolectric.buildActivity(ActivityURL.class).setup().get();
        EditText input = activity.findViewById(R.id.edtx_add_url);
        RecyclerView added = activity.findViewById(R.id.recycler_url);

        input.setText("not a url");
        activity.findViewById(R.id.button_url_add).performClick();
        // Invalid text is rejected with a toast and not added, so only the two URLs below are
        // counted.
        assertEquals("Not a valid URL", ShadowToast.getTextOfLatestToast());
        for (String url : new String[]{"https://example.com/a.json", "https://example.com/b.json"}) {
            input.setText(url);
            activity.findViewById(R.id.button_url_add).performClick();
        }
        idle();
        assertEquals(2, added.getAdapter().getItemCount());
        // Row 0 is the URL added last, b.json, since the result below keeps a.json.
        row(activity, R.id.recycler_url, 0).findViewById(R.id.button_exclude_url).performClick();
        idle();
        assertEquals(1, added.getAdapter().getItemCount());

        // Ticking the seeded recent row adds old.json; menu_check then finishes with the added
        // URLs first and the ticked recent ones after.
        row(activity, R.id.recycler_recent_url, 0).findViewById(R.id.checkbox_recent_url).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_check);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList("https://example.com/a.json", "https://example.com/old.json"),
                result.getStringArrayListExtra("EXTRA_URL_LIST"));
        List<String> stored = new ArrayList<>();
        for (RecentUrl recentUrl : ApplicationJSONConverter.getRecentUrlList()) {
            stored.add(recentUrl.getUrl());
        }
        // Two stored entries, not three: a.json is newly stored, and old.json, already present, is
        // not stored again.
        assertEquals(2, stored.size());
        assertTrue(stored.containsAll(result.getStringArrayListExtra("EXTRA_URL_LIST")));
    }

    @Test
    public void aRecycledRecentRowShowsTheTickOfItsOwnUrl() {
        // Forty rows are more than fit on screen, so reaching row 39 below makes the RecyclerView
        // reuse views from the top rows.
        for (int i = 0; i < 40; i++) {
            ApplicationJSONConverter.getUrlDao().insert(new RecentUrl("https://example.com/" + i + ".json", (long) i));
        }
        ActivityURL activity = Robolectric.buildActivity(ActivityURL.class).setup().get();
        row(activity, R.id.recycler_recent_url, 0).findViewById(R.id.checkbox_recent_url).performClick();

        row(activity, R.id.recycler_recent_url, 39);
        RecyclerView recent = activity.findViewById(R.id.recycler_recent_url);
        for (int i = 0; i < recent.getChildCount(); i++) {
            // No visible row may show the tick that belonged to row 0 before its view was reused.
            assertFalse(((CheckBox) recent.getChildAt(i).findViewById(R.id.checkbox_recent_url)).isChecked());
        }
        CheckBox first = row(activity, R.id.recycler_recent_url, 0).findViewById(R.id.checkbox_recent_url);
        assertTrue(first.isChecked());
        // Unticking the only chosen URL leaves nothing to return, so menu_check must not finish
        // the screen.
        first.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_check);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void urlsAreReturnedAfterTheScreenIsRecreated() {
        ActivityController<ActivityURL> controller = Robolectric.buildActivity(ActivityURL.class).setup();
        // After recreation, a URL added on the new instance must still be returned.
        ActivityURL activity = controller.recreate().get();
        ((EditText) activity.findViewById(R.id.edtx_add_url)).setText("https://example.com/a.json");
        activity.findViewById(R.id.button_url_add).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_check);
        assertEquals(Arrays.asList("https://example.com/a.json"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("EXTRA_URL_LIST"));
    }

    @Test
    public void downloadsEachUrlAndConvertsIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.json", exchange -> {
            byte[] body = "[{\"city\":\"Oslo\",\"pop\":700}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ActivityJSONConverterMain activity = startMain();
            activity.findViewById(R.id.fab_add).performClick();
            activity.findViewById(R.id.button_fab_urls).performClick();
            Intent urlScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(ActivityURL.class.getName(), urlScreen.getComponent().getClassName());

            Intent result = new Intent();
            result.putStringArrayListExtra("EXTRA_URL_LIST",
                    new ArrayList<>(Arrays.asList(base + "/missing.json", base + "/data.json")));
            shadowOf(activity).receiveResult(urlScreen, Activity.RESULT_OK, result);
            // The URL result leads to the type choice; index 0 picks CSV.
            chooseType(0);
            waitForConversion();

            // The failed download is reported by a toast and does not stop the next URL from being
            // converted.
            assertTrue(ShadowToast.showedToast("Could not download " + base + "/missing.json"));
            assertEquals("\"city\",\"pop\"\n\"Oslo\",\"700\"\n\n", read(new File(outputFolder(), "data.csv")));
        } finally {
            // Stops the server without delay, in finally so it stops even when an assertion fails.
            server.stop(0);
        }
    }
}
