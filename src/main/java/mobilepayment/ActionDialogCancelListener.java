/*
 * One sentence of behaviour: when the action dialog is cancelled, for example by back or an
 * outside touch, cancelPayment runs on the owning MpActivity.
 */
package mobilepayment;

import android.content.DialogInterface;

/**
 * Cancelling the action dialog cancels the payment.
 */
class ActionDialogCancelListener implements DialogInterface.OnCancelListener
{
    final MpActivity activity;

    ActionDialogCancelListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.cancelPayment();
    }
}
