/*
 * Routes clicks in payment dialog 2 by view id. Each branch closes dialog 2 before opening the
 * next dialog, except the alternative-method branch, which logs a statistics event and calls
 * finishSuccessfully.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

/**
 * Buttons of the payment dialog (2): 7 the price choice, 4 accept, 6 the terms, 11 the
 * alternative payment method, which ends with status 4.
 */
class CartClickListener implements View.OnClickListener
{
    final MpActivity activity;

    CartClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // Ids other than these four do nothing, not even dismiss dialog 2.
        switch (v.getId())
        {
            case 7:
                activity.dismissDialog(2);
                activity.showDialog(6);
                break;
            // Accepting with neither confirmation text nor HTML skips confirmation dialog 7: the
            // waiting dialog 3 shows and the payment is built at once.
            case 4:
                activity.dismissDialog(2);
                if (TextUtils.isEmpty(activity.service.getConfirmationText()) &&
                        TextUtils.isEmpty(activity.service.getConfirmationHtml()))
                {
                    activity.showDialog(3);
                    activity.rebuildPayment();
                } else
                {
                    activity.showDialog(7);
                }
                break;
            case 6:
                activity.dismissDialog(2);
                activity.showDialog(4);
                break;
            case 11:
                Statistics.addEvent("Alternative payment method chosen", activity.getServiceParams());
                activity.finishSuccessfully();
                break;
        }
    }
}
