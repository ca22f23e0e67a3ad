/*
 * Implements PrivacyPolicyListener by passing the held consent activity and
 * LoginScreen.ConsentPayPalPrivacyUrl to a static FuturePaymentConsentActivity method.
 */
package app.support;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;

/**
 * Opens the PayPal privacy policy from a
 * {@link FuturePaymentConsentActivity}.
 */
public final class PrivacyPolicyLinkHandler implements PrivacyPolicyListener {

    /**
     * Set once in the constructor and given to every openPrivacyPolicy call.
     */
    private FuturePaymentConsentActivity activity;

    public PrivacyPolicyLinkHandler(FuturePaymentConsentActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void openPrivacyPolicy() {
		FuturePaymentConsentActivity.ˊ(activity, LoginScreen.ConsentPayPalPrivacyUrl);
	}
}
