/*
 * Click listener that forwards every click to a static method of FuturePaymentConsentActivity,
 * passing the activity it was built with.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;

public final class ConsentClickListener implements View.OnClickListener {
	private FuturePaymentConsentActivity activity;

	public ConsentClickListener(FuturePaymentConsentActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		FuturePaymentConsentActivity.ˊ(activity);

	}

}
