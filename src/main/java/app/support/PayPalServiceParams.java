package app.support;

import com.paypal.android.sdk.payments.PayPalService;

/**
 * This is a plain holder for a response's error label and its HTTP status code.
 */
public final class PayPalServiceParams {
    String label;
    Integer code;

    public PayPalServiceParams(PayPalService service, String label, Integer code) {
        this.label = label;
        this.code = code;
    }
}
