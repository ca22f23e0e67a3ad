/*
 * Click listener that disables the clicked view and then passes its stored
 * FuturePaymentConsentActivity to a static method of that class.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;

public final class ConsentSubmitListener implements View.OnClickListener {
	private FuturePaymentConsentActivity activity;

	public ConsentSubmitListener(FuturePaymentConsentActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// button can only be pressed once
		v.setEnabled(false);
		FuturePaymentConsentActivity.ˋ(activity);
	}

}
