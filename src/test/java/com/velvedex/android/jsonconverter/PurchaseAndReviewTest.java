/*
 * Covers the paid upgrade and the rating prompt. The tests check the purchase screen's prices and
 * discount countdown, and how a purchase answer is returned to the caller. They check how the main
 * screen chooses between a discounted first-day offer and the plain offer when settings asks for
 * it. They also check when the review dialog appears after conversions. Purchase answers are
 * controlled by replacing the static c_2.purchaseFlow, which the @After method puts back. Offer
 * and review state is kept in Preferences, which the tests read and write directly to set up each
 * case.
 */
package com.velvedex.android.jsonconverter;

import static com.velvedex.android.jsonconverter.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndReviewTest {

    /**
     * Captured when each test instance is created, before any test replaces the static field.
     */
    private final c_2.PurchaseFlow shipped = c_2.purchaseFlow;

    @After
    public void restoreStandIn() {
        // Without this restore, a replaced flow would carry over into later tests in the same JVM.
        c_2.purchaseFlow = shipped;
    }

    private static ActivityPurchaseScreen startPurchase(Intent intent) {
        return Robolectric.buildActivity(ActivityPurchaseScreen.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseScreenShowsPricesAndTheDiscountCountdown() {
        ActivityPurchaseScreen plain = startPurchase(ActivityPurchaseScreen.createIntent(app(), 1));
        assertEquals("$4.99", text(plain, R.id.textPriceAmount));
        assertEquals(View.GONE, plain.findViewById(R.id.cardView_sale_time_left).getVisibility());

        // Today at 12:00, given as the latest date of the offer; the countdown assertions below
        // are based on it.
        long noon = new DateTime().withTime(12, 0, 0, 0).getMillis();
        ActivityPurchaseScreen discount = startPurchase(ActivityPurchaseScreen.createDiscountIntent(app(), 1, noon));
        // Half of the $4.99 list price, shown with the original price and a 50% OFF label.
        assertEquals("$2.49", text(discount, R.id.textPriceAmount));
        assertEquals("$4.99", text(discount, R.id.text_before_price));
        assertEquals(View.VISIBLE, discount.findViewById(R.id.text_percent_off).getVisibility());
        assertEquals("50% OFF", text(discount, R.id.text_percent_off));
        // Advancing the paused main looper runs the countdown's scheduled updates; two more
        // seconds later the text must have changed.
        shadowOf(discount.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String first = text(discount, R.id.text_time_left_sale);
        assertTrue(first, first.matches("11h:59m:5\\ds left"));
        shadowOf(discount.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotEquals(first, text(discount, R.id.text_time_left_sale));
    }

    @Test
    public void purchaseStaysUnpaidUnlessTheStoreAnswersPaid() {
        ActivityPurchaseScreen activity = startPurchase(ActivityPurchaseScreen.createIntent(app(), 1));
        // With the flow held at class load, a click neither finishes the screen nor sets a result.
        activity.findViewById(R.id.button_purchase).performClick();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        // This replacement calls the listener's a method during the click, passing g_2(0) and a
        // one-item list holding an h built from a token and the product id json_converter_pro.
        c_2.purchaseFlow = new c_2.PurchaseFlow() {
            @Override
            public void launch(Activity launcher, f_2 params, i listener) {
                listener.a(new g_2(0), Collections.singletonList(new h("token-1", "json_converter_pro")));
            }
        };
        activity.findViewById(R.id.button_purchase).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_HAS_PURCHASED", false));
        // The acknowledgement is checked through the log line written under the tag
        // FragmentPurchaseScreen.
        assertTrue(ShadowLog.getLogsForTag("FragmentPurchaseScreen").stream()
                .anyMatch(log -> log.msg.equals("purchase acknowledged: 0")));
    }

    @Test
    public void firstDayOfferThenPlainOfferAndPurchaseMakesPro() {
        ActivityJSONConverterMain activity = startMain();
        // This is the extra that settings returns to ask the main screen to open the purchase
        // screen.
        Intent request = new Intent().putExtra("EXTRA_PURCHASE_REQUEST", true);

        // On the first request the offer is discounted, and its latest date equals the timestamp
        // just stored in LONG_LAST_SHOWN_1ST_DAY_SALE.
        Intent first = openPurchaseFromSettings(activity, request, true);
        assertTrue(first.getBooleanExtra("EXTRA_IS_DISCOUNTED", false));
        long shown = Preferences.getLong("LONG_LAST_SHOWN_1ST_DAY_SALE", activity);
        assertEquals(shown, first.getLongExtra("EXTRA_DATE_LATEST", 0));

        // A second request keeps the discount and the same stored timestamp, so the first-day
        // window is not restarted.
        Intent again = openPurchaseFromSettings(activity, request, true);
        assertTrue(again.getBooleanExtra("EXTRA_IS_DISCOUNTED", false));
        assertEquals(shown, again.getLongExtra("EXTRA_DATE_LATEST", 0));

        // Moving the stored timestamp back one day ends the first-day window: the next offer is
        // plain with purchase operation 1, and this time the purchase succeeds.
        Preferences.putLong("LONG_LAST_SHOWN_1ST_DAY_SALE", activity, new DateTime(shown).minusDays(1).getMillis());
        Intent nextDay = openPurchaseFromSettings(activity, request, false);
        assertFalse(nextDay.getBooleanExtra("EXTRA_IS_DISCOUNTED", true));
        assertEquals(1, nextDay.getIntExtra("EXTRA_PURCHASE_OPERATION", -1));
        // After that purchase, settings is launched with EXTRA_HAS_PURCHASED set.
        assertTrue(openSettings(activity).intent.getBooleanExtra("EXTRA_HAS_PURCHASED", false));
    }

    private static ShadowActivity.IntentForResult openSettings(ActivityJSONConverterMain activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivitySettings.class.getName(), settings.intent.getComponent().getClassName());
        return settings;
    }

    /** Asks for the purchase screen from the settings screen, then buys or leaves it. */
    private static Intent openPurchaseFromSettings(ActivityJSONConverterMain activity, Intent request, boolean leave) {
        // Replays the settings result into the main activity, which must then start the purchase
        // screen for a result.
        shadowOf(activity).callOnActivityResult(openSettings(activity).requestCode, Activity.RESULT_OK, request);
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityPurchaseScreen.class.getName(), purchase.intent.getComponent().getClassName());
        shadowOf(activity).callOnActivityResult(purchase.requestCode, leave ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                leave ? null : new Intent().putExtra("EXTRA_HAS_PURCHASED", true));
        return purchase.intent;
    }

    private static ReviewDialogFragment reviewAfterOneMoreConversion(ActivityJSONConverterMain activity) throws Exception {
        // With the counter at 2, the conversion below is the third. It must reset the counter to 0
        // and may add the dialog tagged DIALOG_REVIEW; null comes back when no dialog was added.
        Preferences.putInt("INT_NUM_CONVERSION_SINCE_REVIEW_DIALOG", activity, 2);
        convert(activity, 0, writeJson("small.json", "{\"a\":1}"));
        waitForConversion();
        assertEquals(0, (int) Preferences.getInt("INT_NUM_CONVERSION_SINCE_REVIEW_DIALOG", activity));
        return (ReviewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_REVIEW");
    }

    @Test
    public void reviewPromptAfterTheThirdConversion() throws Exception {
        ActivityJSONConverterMain activity = startMain();
        ReviewDialogFragment first = reviewAfterOneMoreConversion(activity);
        assertNotNull(first);
        // The opt-out checkbox is hidden the first time the prompt appears.
        assertEquals(View.GONE, first.getDialog().findViewById(R.id.chk_dont_ask).getVisibility());
        first.dismiss();
        // The dismissal must be processed before the next conversion, or the old fragment could
        // still be found under the tag.
        idle();

        ReviewDialogFragment second = reviewAfterOneMoreConversion(activity);
        View optOut = second.getDialog().findViewById(R.id.chk_dont_ask);
        // On a later prompt the opt-out is offered.
        assertEquals(View.VISIBLE, optOut.getVisibility());
        optOut.performClick();
        // Ticking it stores the flag right away, before any button is pressed.
        assertTrue(Preferences.getBoolean("DONT_SHOW_REVIEW_DIALAOG_AGAIN", activity));
        ((AlertDialog) second.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button records DID_USER_RATE and opens the store page for this package
        // through a market URI.
        assertTrue(Preferences.getBoolean("DID_USER_RATE", activity));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.velvedex.android.jsonconverter", store.getDataString());

        // After the opt-out the counter still resets, but no dialog is added.
        assertNull(reviewAfterOneMoreConversion(activity));
    }
}
