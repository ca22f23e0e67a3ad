package app.support;

import com.paypal.android.sdk.payments.PayPalService;

/**
 * This is a plain holder for an environment label and an integer code.
 */
public final class PayPalServiceParams {
    String label;
    Integer code;

    public PayPalServiceParams(PayPalService service, String env_str, Integer _code) {
        label = env_str;
        code = _code;
    }
}
