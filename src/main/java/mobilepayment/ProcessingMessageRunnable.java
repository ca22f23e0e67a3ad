/*
 * Each run shows processingMessages[age] in the view with id 1 and schedules the next index. So
 * the messages step through the array once, stopping at its end or when the dialog closes.
 */
package mobilepayment;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Shows the next processing message in the processing dialog while it is open, then schedules
 * the one after it.
 */
class ProcessingMessageRunnable implements Runnable
{
    final MpActivity activity;
    final Dialog dialog;
    final int age;

    ProcessingMessageRunnable(MpActivity activity, Dialog dialog, int age)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.age = age;
    }

    @Override
    public void run()
    {
        // For example, with three messages, runs with age 0, 1 and 2 set text, and age 3 returns
        // without scheduling anything.
        if (!dialog.isShowing() || age >= activity.processingMessages.length)
        {
            return;
        }
        TextView label = (TextView) dialog.findViewById(1);
        // A dialog without a view of id 1 still advances through the ages, just without showing
        // text.
        if (label != null)
        {
            label.setText(activity.processingMessages[age]);
        }
        activity.scheduleProcessingMessages(dialog, age + 1);
    }
}
