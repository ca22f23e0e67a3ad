/*
 * A PaymentTask for the future-payment flow that supplies its label and accepts the request
 * whenever an intent is present.
 */
package app.support;

import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/**
 * The request that started the future-payment activity, checked against the service's
 * configuration.
 */
final class FuturePaymentTask extends PaymentTask {

    FuturePaymentTask(Intent intent, PayPalConfiguration configuration) {
        super(intent, configuration);
    }

    @Override
    String getLabel() {
        return "FuturePaymentTask";
    }

    /**
     * The activity must have been started with an intent; its extras, if any, are handed on.
     */
    boolean isValid() {
        // Only a null intent is rejected; neither the configuration nor the extras are examined
        // here.
        return intent != null;
    }
}
