/*
 * Binder that carries a PayPalService so code in this package can read the service back from a
 * binding.
 */
package app.support;

import android.os.Binder;

import com.paypal.android.sdk.payments.PayPalService;

public final class PayPalServiceBinder extends Binder {
    PayPalService service;

    public PayPalServiceBinder(final PayPalService service) {
        this.service = service;
    }
}
