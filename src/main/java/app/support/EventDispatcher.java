/*
 * Gives access to the shared EventBus2 and ends the future-payment activity with a cancelled
 * result when a failure event arrives.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;

/**
 * Where the proxy worker reports its connection decisions, and where the future-payment flow
 * reports a failure.
 */
public final class EventDispatcher {

    /**
     * Returns the same object as EventBus2.getDefault.
     */
    public static EventBus2 getInstance() {
        return EventBus2.getDefault();
    }

    /**
     * A failure reported while the future-payment activity waits for the service ends its flow:
     * the activity returns RESULT_CANCELED with the error code under "error".
     */
    public static void dispatch(PayPalFuturePaymentActivity activity, Event event) {
        // Logs the failure at error level first. The result is then set before finish, so the
        // caller's onActivityResult receives RESULT_CANCELED with the label in the intent.
        Log.e(PayPalFuturePaymentActivity.ˊ(), "Authorization failed: " + event.label);
        activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("error", event.label));
        activity.finish();
    }
}
