package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.LinearLayout;

import app.support.ItemPriceTable;
import app.support.PaymentMethod;

/**
 * Stand-in for the payment SDK's confirmation screen: the chosen method in the bundled
 * ItemPriceTable (no payment is made).
 */
public final class PaymentConfirmActivity extends Activity {
    public static final String EXTRA_PAYMENT_METHOD = "com.paypal.android.sdk.paymentMethod";
    public static final String EXTRA_CARD = "com.paypal.android.sdk.card";

    /** Hands the chosen method, and the card if there is one, on to the confirmation. */
    public static void ˊ(Activity activity, PaymentMethod method, Parcelable card) {
        activity.startActivity(new Intent(activity, PaymentConfirmActivity.class)
                .putExtra(EXTRA_PAYMENT_METHOD, method).putExtra(EXTRA_CARD, card));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ItemPriceTable table = new ItemPriceTable(this);
        table.itemLabel.setText("Pay with " + getIntent().getSerializableExtra(EXTRA_PAYMENT_METHOD));
        layout.addView(table.layout);
        setContentView(layout);
    }
}
