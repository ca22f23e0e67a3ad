/*
 * Base type holding an Intent and a PayPalConfiguration; each subclass supplies its own label
 * through getLabel.
 */
package app.support;

import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;

abstract class PaymentTask {

	Intent intent;

	PayPalConfiguration configuration;

	PaymentTask(Intent intent, PayPalConfiguration configuration)
	{
		this.intent = intent;
		this.configuration = configuration;
	}

	abstract String getLabel();
}
