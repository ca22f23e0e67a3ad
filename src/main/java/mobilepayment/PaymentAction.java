package mobilepayment;

import android.content.DialogInterface;

/**
 * Cancelling the action dialog cancels the payment.
 */
class PaymentAction implements DialogInterface.OnCancelListener
{
    final MpActivity activity;

    PaymentAction(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.resumePayment();
    }
}
