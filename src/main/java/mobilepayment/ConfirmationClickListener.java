/*
 * Handles the accept and decline buttons of a payment confirmation. Accepting rebuilds the payment
 * and declining cancels it, and each choice is logged as a statistics event with the activity's
 * service parameters.
 */
package mobilepayment;

import android.view.View;

import payment.lib.Logger;

class ConfirmationClickListener implements View.OnClickListener
{
    final MpActivity activity;

    ConfirmationClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Dialog 7 is closed before the switch. A view id other than 4 or 5 only closes it.
            activity.dismissDialog(7);
            switch (v.getId())
            {
                case 4:
                    // show the waiting dialog to preparing payment
                    activity.showDialog(3);
                    Statistics.addEvent("Payment confirmation accepted",
                            activity.getServiceParams());
                    activity.rebuildPayment();
                    break;
                case 5:
                    activity.cancel();
                    Statistics.addEvent("Payment confirmation declined",
                            activity.getServiceParams());
                    Statistics.addEvent("Payment declined", activity.getServiceParams());
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception from the dialog or statistics calls is logged, and the activity's
            // current payment is then handed to onPaymentProcessed.
            Logger.logException(e);
            activity.onPaymentProcessed(activity.payment);
        }
    }
}
