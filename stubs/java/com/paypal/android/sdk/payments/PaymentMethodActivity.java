package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;

import app.support.PaymentMethod;
import app.support.PaymentMethodClickListener;
import app.support.PaymentTimeoutTask;

/**
 * Stand-in for the payment SDK's method choice: PayPal (through "One moment" and the bundled
 * PaymentTimeoutTask) or card, each handing on to PaymentConfirmActivity.
 */
public final class PaymentMethodActivity extends Activity {
    /** How long "One moment" shows before PayPal is confirmed. */
    static final long HAND_ON_DELAY_MILLIS = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button paypal = new Button(this);
        paypal.setText("Pay with PayPal");
        paypal.setOnClickListener(new PaymentMethodClickListener(this));
        layout.addView(paypal);
        Button card = new Button(this);
        card.setText("Pay with card");
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentConfirmActivity.ˊ(PaymentMethodActivity.this, PaymentMethod.CreditCard, null);
            }
        });
        layout.addView(card);
        setContentView(layout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("One moment\u2026");
        return dialog;
    }

    /** PayPal was chosen. */
    public static void ˏ(PaymentMethodActivity activity) {
        activity.showDialog(3);
        new Timer().schedule(new PaymentTimeoutTask(activity), HAND_ON_DELAY_MILLIS);
    }
}
