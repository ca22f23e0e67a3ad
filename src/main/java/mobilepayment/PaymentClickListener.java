/*
 * On the positive button with a live payService, reads the entered values, removes dialog 1, shows
 * waiting dialog 3 and hands the values on. Any other button, or a missing payService, removes
 * dialog 1 and cancels the payment.
 */
package mobilepayment;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.Map;

/**
 * The action dialog's submit hands the entered values to the waiting payment; its cancel button
 * cancels the payment.
 */
class PaymentClickListener implements DialogInterface.OnClickListener
{
    final MpActivity activity;

    PaymentClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == Dialog.BUTTON_POSITIVE && activity.payService != null)
        {
            // Read while dialog 1 still exists. actionDialogBuilder must be set whenever this
            // branch can run.
            Map params = activity.actionDialogBuilder.getParams();
            activity.removeDialog(1);
            activity.showDialog(3);
            activity.payService.applyParams(params);
        } else
        {
            activity.removeDialog(1);
            activity.cancelPayment();
        }
    }
}
