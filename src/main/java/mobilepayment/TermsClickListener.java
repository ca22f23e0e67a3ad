/*
 * Handles the buttons of terms dialog 4. Button 4 goes to confirmation dialog 7 when the service
 * has confirmation text or HTML. Otherwise it goes to action dialog 1 when a builder exists and
 * dcb mode is 4, or else to waiting dialog 3 with rebuildPayment. Button 6 opens price information
 * dialog 5, whose own button 5 leads back here.
 */
package mobilepayment;

import android.text.TextUtils;
import android.view.View;

class TermsClickListener implements View.OnClickListener
{
    final MpActivity activity;

    TermsClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // The dialog is dismissed before the switch, so views with other ids just close it.
        activity.dismissDialog(4);
        switch (v.getId())
        {
            // activity.service is dereferenced on every path of this button, so it must be set
            // before the dialog can be clicked.
            case 4:
                // Terms and privacy policy are checked before the dialog type.
                // PriceInfoClickListener checks the same conditions in the opposite order.
                if (TextUtils.isEmpty(activity.service.getConfirmationText()) && TextUtils
                                                                       .isEmpty(activity.service
                                                                                        .getConfirmationHtml()))
                {
                    // OK pushed with no "T&C", "Privacy policy" or second
                    // confirmation needed
                    // show the waiting dialog to preparing payment
                    if (activity.actionDialogBuilder != null &&
                            activity.service.getDcbMode() == 4)
                    {
                        // show additional alert
                        activity.showDialog(1);
                    } else
                    {
                        // OK pushed with no second confirmation
                        activity.showDialog(3);
                        activity.rebuildPayment();
                    }
                } else
                {
                    // For example, with confirmation text set, a builder present and dcb mode 4,
                    // this path shows dialog 7, while PriceInfoClickListener would show dialog 1.
                    activity.showDialog(7);
                }
                break;
            case 6:
                activity.showDialog(5);
                break;
        }
    }
}
