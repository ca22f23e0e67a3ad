/*
 * Handles a pick in the state list dialog 16, then returns to action dialog 1.
 */
package mobilepayment;

import android.content.DialogInterface;

import payment.lib.CreditCardState;

/**
 * The card holder's state chosen in dialog 16 goes into the action dialog as "__state__", which
 * shows it; row 0 stands for no state.
 */
class CreditCardStateClickListener implements DialogInterface.OnClickListener
{
    final MpActivity activity;

    CreditCardStateClickListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (activity.actionDialogBuilder != null)
        {
            // Row 0 is the no-state entry, so rows are offset by one from getStates(). Row 3
            // stores getStates()[2].value, and row 0 stores an empty string. Without an action
            // dialog builder the choice is dropped.
            activity.actionDialogBuilder.putExtra("__state__", which == 0 ? "" : CreditCardState.getStates()[which - 1].value);
        }
        // removeDialog rather than dismissDialog, so dialog 16 is created afresh the next time it
        // is shown.
        activity.removeDialog(16);
        activity.showDialog(1);
    }
}
