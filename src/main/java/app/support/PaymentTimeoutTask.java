/*
 * TimerTask that, when run, removes dialog 3 from the held activity and then calls a static method
 * on PaymentConfirmActivity with that activity, PaymentMethod.PayPal and null, in that order.
 */
package app.support;

import com.paypal.android.sdk.payments.PaymentConfirmActivity;
import com.paypal.android.sdk.payments.PaymentMethodActivity;

import java.util.TimerTask;

public final class PaymentTimeoutTask extends TimerTask {
  private PaymentMethodActivity activity;

  public PaymentTimeoutTask(PaymentMethodActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    PaymentConfirmActivity.ˊ(activity, PaymentMethod.PayPal, null);
  }
}
