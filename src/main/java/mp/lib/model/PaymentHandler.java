/*
 * Declares the contract for a payment method that has a name, runs against a service config and
 * payment with extra parameters, exports itself as a Bundle and accepts request parameters.
 * RequestParam carries one such parameter: a fixed name, a mutable value, a required flag and an
 * optional validation Pattern.
 */
package mp.lib.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

import payment.lib.FetchException;

public interface PaymentHandler
{
    public String getName();
    public void process(ServiceConfig config,
                        Payment payment,
                        Map extraParams,
                        PaymentProcessor.PaymentListener listener) throws FetchException;
    public Bundle toBundle();
    public void setParam(RequestParam param);

    /**
     * Serializable so it can be stored in a Bundle or intent; java.util.regex.Pattern is itself
     * Serializable.
     */
    public static class RequestParam implements Serializable
    {
        private String name;
        private String value;
        private boolean required;
        private Pattern pattern;

        public RequestParam(String name, String value, boolean required, Pattern pattern)
        {
            this.name = name;
            this.value = value;
            this.required = required;
            this.pattern = pattern;
        }

        /**
         * Only the value can change after construction; name, required flag and pattern stay
         * fixed.
         */
        public void setValue(String value)
        {
            this.value = value;
        }


        public String getName()
        {
            return name;
        }

        public Pattern getPattern()
        {
            return pattern;
        }

        public String getValue()
        {
            return value;
        }

        public boolean isRequired()
        {
            return required;
        }
    }
}
