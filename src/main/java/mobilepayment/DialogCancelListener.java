/*
 * When a dialog is cancelled, shows dialog 1 if service data is loaded, an action dialog builder
 * exists and the DCB mode is 4; otherwise it shows dialog 2.
 */
package mobilepayment;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final MpActivity activity;

    DialogCancelListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (activity.service != null && activity.actionDialogBuilder != null &&
                activity.service.getDcbMode() == 4)
            activity
                    .showDialog(1);
        else
            activity.showDialog(2);
    }
}
