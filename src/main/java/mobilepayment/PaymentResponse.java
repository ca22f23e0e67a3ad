/*
 * Copies eleven values out of a Payment once, at construction, into final fields with plain
 * getters. Because the values are strings, primitives and a newly made Date, later changes to the
 * Payment object do not show through. The strings are kept exactly as given, so any of them may be
 * null when the Payment holds null.
 */
package mobilepayment;

import java.util.Date;

import mp.lib.model.Payment;

/**
 * A payment as the app sees it through MpUtils: the same fields the result of MpActivity carries.
 */
public class PaymentResponse {
    private final int billingStatus;
    private final long messageId;
    private final String serviceId;
    private final String productName;
    private final String userId;
    private final String paymentCode;
    private final String priceAmount;
    private final String priceCurrency;
    private final String creditName;
    private final String creditAmount;
    private final Date date;

    public PaymentResponse(Payment payment) {
        billingStatus = payment.getStatus();
        messageId = payment.getMessageId();
        serviceId = payment.getServiceId();
        productName = payment.getProductName();
        userId = payment.getUserId();
        paymentCode = payment.getPaymentCode();
        priceAmount = payment.getPriceAmount();
        priceCurrency = payment.getPriceCurrency();
        creditName = payment.getCreditName();
        creditAmount = payment.getCreditAmount();
        // getStartTime is taken as milliseconds since the epoch, as Date(long) expects. A start
        // time of 0 gives a Date at the epoch itself, never null.
        date = new Date(payment.getStartTime());
    }

    public int getBillingStatus() { return billingStatus; }
    public long getMessageId() { return messageId; }
    public String getServiceId() { return serviceId; }
    public String getProductName() { return productName; }
    public String getUserId() { return userId; }
    public String getPaymentCode() { return paymentCode; }
    public String getPriceAmount() { return priceAmount; }
    public String getPriceCurrency() { return priceCurrency; }
    public String getCreditName() { return creditName; }
    public String getCreditAmount() { return creditAmount; }
    public Date getDate() { return date; }
}
