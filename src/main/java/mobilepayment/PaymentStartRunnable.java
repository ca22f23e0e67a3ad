/*
 * Running it only calls onPaymentAccepted on the owning activity; no payment is built here.
 */
package mobilepayment;

/**
 * Starts the payment already built for the credit card flow.
 */
class PaymentStartRunnable implements Runnable
{
    final MpActivity activity;

    PaymentStartRunnable(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.onPaymentAccepted();
    }
}
