/*
 * Holds only the activity, so any delay comes from wherever it is posted; running it just calls
 * rebuildPayment.
 */
package mobilepayment;

/**
 * Builds and starts the payment when the service skips the payment dialog.
 */
class PaymentDelayRunnable implements Runnable
{
    final MpActivity activity;

    PaymentDelayRunnable(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.rebuildPayment();
    }
}
