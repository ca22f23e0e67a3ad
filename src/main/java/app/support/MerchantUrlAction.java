/*
 * LinkAction whose openMerchantUrl passes the stored activity and LoginScreen.ConsentMerchantUrl
 * to a static method of FuturePaymentConsentActivity.
 */
package app.support;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;

public final class MerchantUrlAction implements LinkAction {

	private FuturePaymentConsentActivity activity;

	public MerchantUrlAction(FuturePaymentConsentActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void openMerchantUrl() {
		FuturePaymentConsentActivity.ˊ(activity, LoginScreen.ConsentMerchantUrl);

	}

}
