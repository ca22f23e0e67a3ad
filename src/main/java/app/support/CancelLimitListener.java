/*
 * Returns a limit spinner to its last applied position when the custom limit dialog is cancelled.
 */
package app.support;

import android.content.DialogInterface;

final class CancelLimitListener implements android.content.DialogInterface.OnClickListener {
    final AppDetailFragment fragment;
    final AppDetailFragment.LimitSpinner limit;
    final int previousPosition;

    public CancelLimitListener(AppDetailFragment fragment, AppDetailFragment.LimitSpinner limit, int previousPosition) {
        this.fragment = fragment;
        this.limit = limit;
        this.previousPosition = previousPosition;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Not suppressed, so the spinner listener handles the old position again and stores its
        // limit once more.
        limit.spinner.setSelection(previousPosition);
    }
}
