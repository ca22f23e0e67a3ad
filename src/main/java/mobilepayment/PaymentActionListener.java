/*
 * Forwards action dialog callbacks to the owning MpActivity. A chosen PaymentHandler goes to
 * payService if that is still set, and a message URL is opened with an ACTION_VIEW intent.
 */
package mobilepayment;

import android.content.Intent;
import android.net.Uri;

import mp.lib.model.PaymentHandler;
import payment.lib.BillingDialogListener;
import support.DialogHost;

/**
 * What the action dialog asks of the activity: an action chosen in the dialog runs next in the
 * payment; a link followed in it opens outside.
 */
class PaymentActionListener implements BillingDialogListener
{
    final MpActivity activity;

    PaymentActionListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAction(PaymentHandler paymentHandler)
    {
        // An action that arrives after payService has been cleared is ignored.
        if (activity.payService != null)
        {
            activity.payService.handleResult(paymentHandler);
        }
    }

    @Override
    public void onMessage(String url)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public DialogHost getHost()
    {
        return null;
    }
}
