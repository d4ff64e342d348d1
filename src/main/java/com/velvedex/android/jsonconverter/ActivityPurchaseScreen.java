/*
 * Shows a purchase fragment whose settings travel in intent extras. The two static factories write
 * the extras, and createFragment reads them back, choosing the discount or non-discount fragment
 * by a boolean flag. The home/up action simply finishes the activity.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

public class ActivityPurchaseScreen extends SingleFragmentActivity {

    private static final String EXTRA_DATE_LATEST = "EXTRA_DATE_LATEST";
    private static final String EXTRA_PURCHASE_OPERATION = "EXTRA_PURCHASE_OPERATION";
    private static final String EXTRA_IS_DISCOUNTED = "EXTRA_IS_DISCOUNTED";


    @Override
    protected Fragment createFragment() {

        // If the discount flag is missing, it defaults to false, so such an intent gets the
        // non-discount fragment.
        if (!getIntent().getBooleanExtra(EXTRA_IS_DISCOUNTED, false)) {
            //if there is no discount offer
            Log.d("ActivityPurchase", "create Fragment nonDiscount");

            // If the operation extra is absent, -1 is passed.
            return PurchaseFragment.newNonDiscountInstance(getIntent().getIntExtra(EXTRA_PURCHASE_OPERATION, -1));
        }else{
            //if there is discount offer
            Log.d("ActivityPurchase", "create Fragment discount");

            // A discounted intent that lacks the date extra passes 0 as the date.
            return PurchaseFragment.newDiscountInstance(getIntent().getIntExtra(EXTRA_PURCHASE_OPERATION, -1),
                    getIntent().getLongExtra(EXTRA_DATE_LATEST, 0));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //no discount offer
    public static Intent createIntent(Context context, int purchaseOperation) {
        Intent intent =  new Intent(context, ActivityPurchaseScreen.class);
        Log.d("ActivityPurchase", "intent NON discount");
        intent.putExtra(EXTRA_PURCHASE_OPERATION, purchaseOperation);
        // The flag is written explicitly even though false is also the read-side default.
        intent.putExtra(EXTRA_IS_DISCOUNTED, false);
        return intent;
    }

    //discount offer
    public static Intent createDiscountIntent(Context context, int purchaseOperation, long dateLatest) {
        Intent intent = new Intent(context, ActivityPurchaseScreen.class);
        Log.d("ActivityPurchase", "intent discount");
        // All three extras are written so that createFragment's discount branch finds a date and
        // an operation.
        intent.putExtra(EXTRA_IS_DISCOUNTED, true);
        intent.putExtra(EXTRA_DATE_LATEST, dateLatest);
        intent.putExtra(EXTRA_PURCHASE_OPERATION, purchaseOperation);
        return intent;
    }
}
