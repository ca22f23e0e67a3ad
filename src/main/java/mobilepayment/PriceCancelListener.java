/*
 * Stores which dialog to reopen on cancel, with -1 meaning none.
 */
package mobilepayment;

import android.content.DialogInterface;

/**
 * Cancelling the price information goes back to the dialog it was opened from; with -1 it was
 * opened on its own and just closes.
 */
class PriceCancelListener implements DialogInterface.OnCancelListener
{
    final MpActivity activity;
    final int previousDialog;

    PriceCancelListener(MpActivity activity, int previousDialog)
    {
        this.activity = activity;
        this.previousDialog = previousDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // For example, built with 2, cancelling shows dialog 2 again; built with -1, cancelling
        // shows nothing.
        if (previousDialog != -1)
        {
            activity.showDialog(previousDialog);
        }
    }
}
