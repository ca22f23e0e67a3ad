/*
 * Cancelling the gms warning does nothing more; the spinner was already reset to no limit before
 * the dialog opened.
 */
package app.support;

import android.content.DialogInterface;

final class EmptyCancelListener implements DialogInterface.OnClickListener {
    final AppDetailFragment fragment;

    EmptyCancelListener(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
