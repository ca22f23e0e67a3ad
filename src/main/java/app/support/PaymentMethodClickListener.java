/*
 * Click listener that, for any view it is attached to, makes a static call on
 * PaymentMethodActivity, passing the activity given at construction.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.PaymentMethodActivity;

public final class PaymentMethodClickListener implements View.OnClickListener {
    private PaymentMethodActivity activity;

    public PaymentMethodClickListener(PaymentMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PaymentMethodActivity.ˏ(activity);
    }
}
