/*
 * Completes setup of a PayPalFuturePaymentActivity once its PayPalService binds. The connection
 * stores the service on the activity, then checks the service state, the configuration and the
 * intent extras in turn through a FuturePaymentTask; any failure logs, sets result code 2 and
 * finishes the activity. If every check passes, an expired session request leads to ˎ; otherwise a
 * date one second ahead is stored and handed to the service.
 */
package app.support;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.Calendar;

public final class PayPalFutureServiceConnection implements ServiceConnection {
    private PayPalFuturePaymentActivity activity;

    public PayPalFutureServiceConnection(PayPalFuturePaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // An activity that is already closing gets no setup, and the service is not stored on it.
        if (this.activity.isFinishing()) {
            return;
        }
        PayPalFuturePaymentActivity.ˊ(this.activity, ((PayPalServiceBinder) service).service);
        boolean validService = true;
        if (null == PayPalFuturePaymentActivity.ˋ(this.activity).ˋ) {
            validService = false;
        }
        if (validService) {
            FuturePaymentTask task = new FuturePaymentTask(this.activity.getIntent(), PayPalFuturePaymentActivity.ˋ(this.activity).ˋ);
            boolean validExtras = false;
            // Only a valid configuration sets validExtras, so an invalid one is logged twice
            // before the activity finishes.
            if (!task.configuration.isValid()) {
                Log.e(task.getLabel(), "Service extra invalid.");
            } else {
                validExtras = true;
            }
            if (!validExtras) {
                Log.e(PayPalFuturePaymentActivity.ˊ(), "Service extras invalid.  Please see the docs.");
                this.activity.setResult(2);
                this.activity.finish();
                return;
            }
            if (task.isValid()) {
                SessionState session = PayPalFuturePaymentActivity.ˋ(this.activity).ˊ;
                // A session without a request counts as not expired.
                boolean expired = session.request != null && session.request.isExpired();
                if (expired) {
                    PayPalFuturePaymentActivity.ˎ(this.activity);
                    return;
                }
                Calendar expiryCal = Calendar.getInstance();
                expiryCal.add(Calendar.SECOND, 1);
                PayPalFuturePaymentActivity.ˊ(this.activity, expiryCal.getTime());
                PayPalFuturePaymentActivity.ˋ(this.activity).ˊ(PayPalFuturePaymentActivity.ˊ(this.activity), false);
                return;
            }
            Log.e(PayPalFuturePaymentActivity.ˊ(), "Extras invalid.  Please see the docs.");
            this.activity.setResult(2);
            this.activity.finish();
            return;
        }
        Log.e(PayPalFuturePaymentActivity.ˊ(), "Service state invalid.  Did you start the PayPalService?");
        this.activity.setResult(2);
        this.activity.finish();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The cast selects the ˊ overload that takes a PayPalService, so the stored service is
        // cleared on disconnect.
        PayPalFuturePaymentActivity.ˊ(this.activity, (PayPalService) null);
        PayPalFuturePaymentActivity.ˊ();
    }
}
