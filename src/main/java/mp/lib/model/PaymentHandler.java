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
                        Map filters,
                        PaymentProcessor.PaymentListener listener) throws FetchException;
    public Bundle toBundle();
    public void applyFilter(MessageFilter message);

    public static class MessageFilter implements Serializable
    {
        private String serviceId;
        private String keyword;
        private boolean optional;
        private Pattern pattern;

        public MessageFilter(String serviceId, String keyword, boolean optional, Pattern senderPattern)
        {
            this.serviceId = serviceId;
            this.keyword = keyword;
            this.optional = optional;
            this.pattern = senderPattern;
        }

        public void setKeyword(String keyword)
        {
            this.keyword = keyword;
        }


        public String getServiceId()
        {
            return serviceId;
        }

        public Pattern getPattern()
        {
            return pattern;
        }

        public String getKeyword()
        {
            return keyword;
        }

        public boolean isOptional()
        {
            return optional;
        }
    }
}
