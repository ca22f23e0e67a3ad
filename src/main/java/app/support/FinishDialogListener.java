/*
 * A dialog click listener that, on any button, removes the activity's managed dialog with the
 * stored id and then finishes the activity.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishDialogListener implements DialogInterface.OnClickListener {
  private Activity activity;
  private int dialogId;

  public FinishDialogListener(Activity activity, int dialogId) {
    this.activity = activity;
    this.dialogId = dialogId;
  }

  public final void onClick(DialogInterface dialog, int which) {
    this.activity.removeDialog(this.dialogId);
    this.activity.finish();
  }
}
