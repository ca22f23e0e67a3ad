/*
 * Confirms the gms warning and replays the limit pick it blocked.
 */
package app.support;

import android.content.DialogInterface;

final class GmsConfirmListener implements DialogInterface.OnClickListener {
    final AppDetailFragment fragment;
    final AppDetailFragment.LimitSpinner limit;
    final int newPosition;

    public GmsConfirmListener(AppDetailFragment fragment, AppDetailFragment.LimitSpinner limit, int newPosition) {
        this.fragment = fragment;
        this.limit = limit;
        this.newPosition = newPosition;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleared first, so the replayed selection passes the warning check in the spinner
        // listener.
        fragment.gmsWarningEnabled = false;

        limit.spinner.setSelection(newPosition);
    }
}
