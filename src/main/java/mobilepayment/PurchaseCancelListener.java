/*
 * When the purchase dialog is cancelled, cancels the payment first. If a payment exists, it then
 * logs how long the payment ran, whether double opt-in was set and the service id.
 */
package mobilepayment;

import android.content.DialogInterface;

import java.util.Hashtable;

class PurchaseCancelListener implements DialogInterface.OnCancelListener
{
    final MpActivity activity;

    PurchaseCancelListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.cancelPayment();
        if (activity.payment != null)
        {
            Hashtable p = new Hashtable();
            // This is whole seconds since the payment started: 12,700 ms elapsed becomes 12 by
            // integer division.
            final long time = (System.currentTimeMillis() - (activity.payment.getStartTime())) / 1000L;
            p.put("time", String.valueOf(time));
            // Any non-zero double opt-in value is reported as "true".
            p.put("Double opt-in", Boolean.toString(activity.payment.getDoubleOptIn() != 0));
            p.put("service id", activity.serviceId);
            Statistics.addEvent("Purchase canceled", p);
        }
    }
}
