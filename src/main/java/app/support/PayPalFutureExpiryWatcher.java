/*
 * Handles an event's outcome for a PayPalFuturePaymentActivity. On success it schedules an
 * ExpiryTask for when a date read through ˏ arrives, or calls ˎ at once if that date has passed.
 * On error it hands the event to EventDispatcher.
 */
package app.support;

import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public final class PayPalFutureExpiryWatcher implements EventListener {
    final PayPalFuturePaymentActivity activity;

    public PayPalFutureExpiryWatcher(PayPalFuturePaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone() {
        Date now = Calendar.getInstance().getTime();
        if (PayPalFuturePaymentActivity.ˏ(this.activity).compareTo(now) > 0) {
            // A date 1500 ms ahead schedules the task 1500 ms from now; the compareTo test keeps
            // this delay positive, since Timer.schedule rejects negative delays.
            long ms = PayPalFuturePaymentActivity.ˏ(this.activity).getTime() - now.getTime();
            PayPalFuturePaymentActivity.ˊ();
            PayPalFuturePaymentActivity.ˊ(this.activity, new Timer());
            PayPalFuturePaymentActivity.ᐝ(this.activity).schedule(new ExpiryTask(this), ms);
            return;
        }
        PayPalFuturePaymentActivity.ˎ(this.activity);
    }

    @Override
    public final void onError(Event event) {
        EventDispatcher.dispatch(this.activity, event);
    }
}
