/*
 * Opens the demo dialog from the upgrade banner, with no limit spinner to re-select afterwards.
 */
package app.support;

import android.view.View;

final class UpgradeClickListener implements View.OnClickListener {
    final AppDetailFragment fragment;

    UpgradeClickListener(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        fragment.showDemoDialog(null, 0);
    }
}
