/*
 * Carries an error label and an Integer status code that may be null, both as package-visible
 * mutable fields.
 */
package app.support;

import com.paypal.android.sdk.payments.PayPalService;

/**
 * This is a plain holder for a response's error label and its HTTP status code.
 */
public final class LoginResponse {
    String label;
    Integer code;

    public LoginResponse(PayPalService service, String label, Integer code) {
        this.label = label;
        this.code = code;
    }
}
