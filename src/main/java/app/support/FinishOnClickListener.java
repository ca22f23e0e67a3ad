/*
 * Click listener that closes the future-payment info activity it was built with, by calling finish
 * on every click.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.FuturePaymentInfoActivity;

public final class FinishOnClickListener implements View.OnClickListener {

  private FuturePaymentInfoActivity activity;

  public FinishOnClickListener(FuturePaymentInfoActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.finish();
  }
}
