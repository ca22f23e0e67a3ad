/*
 * Logs a change of the selected credit price in a list dialog, stores the new index in the
 * activity and reopens dialog 2.
 */
package mobilepayment;

import android.content.DialogInterface;

import java.util.Map;

class CreditsPriceClickListener implements DialogInterface.OnClickListener
{
    final MpActivity activity;

    CreditsPriceClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which)
    {
        Map par = activity.getServiceParams();
        par.put("tc", Integer.toString(which));
        // This is the signed step from the previous selection: moving from index 1 to 3 gives "2",
        // and from 3 to 0 gives "-3". It must be computed before creditPriceIndex is overwritten
        // two lines below.
        par.put("direction", Integer.toString(which - activity.creditPriceIndex));
        Statistics.addEvent("Virtual Credits Price Changed", par);
        activity.creditPriceIndex = which;
        d.dismiss();
        activity.showDialog(2);
    }
}
