package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the store's checkout screen, reached only for a SKU that a test has paid for
 * ({@link InAppBillingService#pay(String)}): the payment goes through at once, and the purchase
 * that the service put in the intent goes back to the buyer.
 */
public class CheckoutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
