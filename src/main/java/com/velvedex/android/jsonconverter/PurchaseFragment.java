/*
 * Runs the pro-upgrade screen: it picks the full or discounted product from its arguments, loads
 * prices through a new billing client when the view is created, and starts the purchase flow when
 * the button is tapped. startPurchase builds the client and chains BillingSetupListener and
 * ProductDetailsListener, which write back into the package-visible price fields and text views.
 * Purchases that come back are acknowledged and, for either pro product id, close the host
 * activity. In discount mode a once-a-second countdown shows the time left until the end of the
 * sale day.
 */
package com.velvedex.android.jsonconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;

import java.util.List;
import java.util.TimeZone;

public class PurchaseFragment extends androidx.fragment.app.Fragment {

    private Toolbar toolbar;
    private ImageButton purchaseButton;
    private ProgressBar priceProgress;
    /**
     * priceText and beforePriceText are package-visible so ProductDetailsListener can set them.
     */
    TextView priceText;
    TextView beforePriceText;
    private TextView percentOffText;
    private CardView saleTimeCard;
    private TextView saleTimeLeftText;
    /**
     * saleEnd, startTime and currentTime are set only in discount mode and are read by the
     * countdown runnable.
     */
    private org.joda.time.DateTime saleEnd;
    private long startTime;
    private long currentTime;
    /**
     * Static and replaced on each startPurchase call; BillingSetupListener, ProductDetailsListener
     * and handlePurchase all use whichever client was built last.
     */
    static com.android.billingclient.api.c_2 billingClient;
    public List<com.android.billingclient.api.j> productDetails;
    public String proPrice;
    public String discountPrice;
    boolean isDiscounted = false;

    /**
     * Shared callback for every acknowledgement; it only logs the value of the result's a().
     */
    static b_2 acknowledgeListener = new b_2() {
        @Override
        public void a(com.android.billingclient.api.g_2 billingResult) {
            Log.d("FragmentPurchaseScreen", "purchase acknowledged: " + billingResult.a());
        }
    };

    /**
     * Callers must build the fragment with this method or newDiscountInstance, since onCreateView
     * reads getArguments() without a null check.
     */
    public static PurchaseFragment newNonDiscountInstance(int operation) {
        Log.d("FragmentPurchaseScreen", "instance nonDiscount");
        PurchaseFragment fragment = new PurchaseFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_PURCHASE_OPERATION", operation);
        bundle.putBoolean("BUNDLE_IS_DISCOUNTED", false);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static PurchaseFragment newDiscountInstance(int operation, long latestDate) {
        Log.d("FragmentPurchaseScreen", "instance discount");
        PurchaseFragment fragment = new PurchaseFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_PURCHASE_OPERATION", operation);
        // latestDate is taken as epoch milliseconds; it becomes the starting instant of the
        // countdown.
        bundle.putLong("BUNDLE_LONG_DATE_LATEST", latestDate);
        bundle.putBoolean("BUNDLE_IS_DISCOUNTED", true);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_purchase_dialog, container, false);

        toolbar = view.findViewById(R.id.toolbar_purchase);
        purchaseButton = view.findViewById(R.id.button_purchase);
        priceProgress = view.findViewById(R.id.progress_loading_price);
        priceText = view.findViewById(R.id.textPriceAmount);
        beforePriceText = view.findViewById(R.id.text_before_price);
        percentOffText = view.findViewById(R.id.text_percent_off);
        saleTimeCard = view.findViewById(R.id.cardView_sale_time_left);
        saleTimeLeftText = view.findViewById(R.id.text_time_left_sale);
        isDiscounted = getArguments().getBoolean("BUNDLE_IS_DISCOUNTED", false);

        Log.d("FragmentPurchaseScreen", "isDiscounted: " + isDiscounted);

        if (!isDiscounted){
            percentOffText.setVisibility(View.GONE);
            beforePriceText.setVisibility(View.GONE);
            saleTimeCard.setVisibility(View.GONE);
        } else {
            percentOffText.setVisibility(View.VISIBLE);
            beforePriceText.setVisibility(View.VISIBLE);
            saleTimeCard.setVisibility(View.VISIBLE);

            // Builds saleEnd at the given instant in the device's default zone, so endOfDay in
            // startSaleCountdown is the end of that local calendar day.
            saleEnd = new org.joda.time.DateTime(org.joda.time.DateTimeZone.forTimeZone(TimeZone.getDefault())).withMillis(getArguments().getLong("BUNDLE_LONG_DATE_LATEST"));
            startTime = SystemClock.elapsedRealtime();
            currentTime = SystemClock.elapsedRealtime();

            startSaleCountdown(saleEnd);
        }

        // The host must be ActivityPurchaseScreen; the fragment installs its own toolbar as the
        // action bar with an empty title.
        ActivityPurchaseScreen activity = (ActivityPurchaseScreen) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Operation -1 and launchPurchase false only load prices; no purchase flow is started
        // here.
        startPurchase(getActivity(), -1, false);


        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int operation = getArguments().getInt("BUNDLE_PURCHASE_OPERATION");
                startPurchase(getActivity(), operation, true);
            }
        });

        if (!isDiscounted){
            saleTimeCard.setVisibility(View.GONE);
            beforePriceText.setVisibility(View.GONE);
            percentOffText.setVisibility(View.GONE);
        } else {
            saleTimeCard.setVisibility(View.VISIBLE);
            beforePriceText.setVisibility(View.VISIBLE);
            percentOffText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Each call builds and connects a fresh client; launchPurchase false fills prices, while true
     * also opens the purchase flow for productId once details arrive.
     */
    public void startPurchase(Activity activity, int operation, boolean launchPurchase){

        String productId = "";
        if (isDiscounted) {
            productId = "50_off_json_converter_pro";
        } else {
            productId = "json_converter_pro";
        }

        com.android.billingclient.api.c_2.a_2 builder = com.android.billingclient.api.c_2.a(activity);
        builder.a(new com.android.billingclient.api.i() {
            @Override
            public void a(com.android.billingclient.api.g_2 billingResult, List<com.android.billingclient.api.h> purchases) {
                // Purchases are handled with the operation captured from this call, so the
                // price-loading client passes -1 and the button's client passes the argument
                // value.
                if (billingResult.a() == 0
                        && purchases != null) {

                    for (com.android.billingclient.api.h purchase : purchases) {
                        handlePurchase(purchase, operation);
                    }

                } else if (billingResult.a() == 1) {
                    // the user cancelled the purchase flow, nothing to do
                } else {
                    Log.d("FragmentPurchaseScreen", "responseCode: " + billingResult.a());
                }
            }
        });
        builder.b();
        billingClient = builder.a();

        final String productIdFinal = productId;
        billingClient.a(new BillingSetupListener(this, launchPurchase, productIdFinal, activity));
    }

    /**
     * The acknowledgement is sent for every purchase passed in, before the product id is checked.
     */
    private void handlePurchase(com.android.billingclient.api.h purchase, int operation) {
        // acknowledge the purchase
        a_2.a_3 builder2 = a_2.b();
        builder2.a(purchase.b());
        a_2 params = builder2.a();
        billingClient.a(params, acknowledgeListener);

        if (purchase.d().equals("json_converter_pro") ||
                purchase.d().equals("50_off_json_converter_pro")) {
            // Operation 1 reports EXTRA_HAS_PURCHASED = true to the caller with RESULT_OK; any
            // other value, including -1, shows a toast instead.
            if (operation == 1) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_HAS_PURCHASED", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
            } else {
                Toast.makeText(getActivity(), "Awesome! You are now a PRO user!", Toast.LENGTH_LONG).show();
            }
            getActivity().finish();
        }
    }

    public void startSaleCountdown(org.joda.time.DateTime saleEndDate) {

        // The countdown target is the last millisecond of saleEndDate's day; for a saleEnd of
        // 20:00:00 it is 23:59:59.999 the same day.
        final org.joda.time.DateTime endOfDay = saleEndDate.withTime(23, 59, 59, 999);
        final Handler handler = new Handler();


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        currentTime = SystemClock.elapsedRealtime();
                        // The current moment is modelled as saleEnd plus the time elapsed since
                        // startTime; 1000 ms after a 20:00:00 saleEnd it is 20:00:01, which leaves
                        // 03h:59m:58s.
                        org.joda.time.base.AbstractInstant currentTimeJoda = saleEnd.plusMillis((int) (currentTime - startTime));
                        // PeriodType.time() holds only hours, minutes, seconds and milliseconds,
                        // so more than a day left shows as a larger hour count.
                        org.joda.time.Period timeLeft = new org.joda.time.Period(currentTimeJoda, endOfDay, org.joda.time.PeriodType.time());
                        saleTimeLeftText.setText(String.format("%02dh:%02dm:%02ds", timeLeft.getHours(), timeLeft.getMinutes(), timeLeft.getSeconds()) + " left");

                        boolean saleHasEnded = currentTimeJoda.isAfter(endOfDay);
                        Log.d("FragmentPurchaseScreen", "sale has ended: " + saleHasEnded);
                        // The runnable reposts itself each second until the modelled time passes
                        // endOfDay.
                        if (!saleHasEnded) {
                            handler.postDelayed(this, 1000);
                        }
                    }
                });
            }
        }, 1000);
    }
}
