/*
 * Handles the buttons of price information dialog 5, which is always dismissed first. Button 4
 * goes on with the payment: to action dialog 1 when a builder exists and dcb mode is 4, otherwise
 * to waiting dialog 3 with rebuildPayment when no confirmation is set, and otherwise to
 * confirmation dialog 7. Button 5 returns to dialog 4.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

class PriceInfoClickListener implements View.OnClickListener
{
    final MpActivity activity;

    PriceInfoClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.dismissDialog(5);
        switch (v.getId())
        {
            // activity.service must be non-null here. It is dereferenced on either branch, since a
            // null actionDialogBuilder falls through to getTermsOfUse.
            case 4:
                if (activity.actionDialogBuilder != null &&
                        activity.service.getDcbMode() == 4)
                    activity.showDialog(1);
                else if (TextUtils.isEmpty(activity.service.getConfirmationText()) &&
                        TextUtils.isEmpty(activity.service.getConfirmationHtml()))
                {
                    // OK pushed with no "T&C", "Privacy policy" or second
                    // confirmation needed
                    // show the waiting dialog to preparing payment
                    activity.showDialog(3);
                    activity.rebuildPayment();
                } else
                {
                    activity.showDialog(7);
                }
                break;
            case 5:
                // Goes back to dialog 4 instead of cancelling.
                activity.showDialog(4);
                break;
        }
    }
}
