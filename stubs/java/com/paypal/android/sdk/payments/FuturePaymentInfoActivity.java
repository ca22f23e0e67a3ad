package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.FinishOnClickListener;

/** Stand-in for the payment SDK's info screen on future payments, closed by its button. */
public final class FuturePaymentInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("The merchant may charge your PayPal account later without asking you again.");
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new FinishOnClickListener(this));
        layout.addView(close);
        setContentView(layout);
    }
}
