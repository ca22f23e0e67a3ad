/*
 * A timer task that fires on the Timer's thread and moves the remaining work onto the
 * future-payment activity's UI thread, where it calls a static method of that activity.
 */
package app.support;

import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;

import java.util.TimerTask;

/**
 * Fires when the future-payment activity's wait is over and lets it go on, on its UI thread.
 */
final class ExpiryTask extends TimerTask {
    private final PayPalFutureExpiryWatcher watcher;

    ExpiryTask(PayPalFutureExpiryWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        // The activity is read from the watcher when the timer fires, not when the task is
        // created.
        final PayPalFuturePaymentActivity activity = watcher.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayPalFuturePaymentActivity.ˎ(activity);
            }
        });
    }
}
