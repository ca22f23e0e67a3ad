/*
 * A dialog click listener that ignores every click.
 */
package app.support;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
  public final void onClick(DialogInterface dialog, int which) {
    // Do nothing
  }
}
