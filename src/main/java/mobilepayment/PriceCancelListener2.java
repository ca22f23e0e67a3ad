package mobilepayment;

import android.content.DialogInterface;

/**
 * Cancelling the price information goes back to the dialog it was opened from; with -1 it was
 * opened on its own and just closes.
 */
class PriceCancelListener2 implements DialogInterface.OnCancelListener
{
    final MpActivity activity;
    final int which;

    PriceCancelListener2(MpActivity activity, int which)
    {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (which != -1)
        {
            activity.showDialog(which);
        }
    }
}
