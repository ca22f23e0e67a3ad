/*
 * One object serves as both the click listener of the message button and the cancel listener of
 * its dialog. Both paths only call finish() and change nothing else.
 */
package mobilepayment;

import android.content.DialogInterface;
import android.view.View;

/**
 * The pending and failed messages close the payment screen, by their button or by cancel; the
 * result is already set.
 */
class DialogMessageListener implements View.OnClickListener, DialogInterface.OnCancelListener
{
    final MpActivity activity;

    DialogMessageListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.finish();
    }
}
