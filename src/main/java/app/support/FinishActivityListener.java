/*
 * A dialog click listener that finishes the given activity whichever button is pressed. It ignores
 * both the dialog and the button id.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
  private Activity activity;

  FinishActivityListener(Activity activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which) {
    this.activity.finish();
  }
}
