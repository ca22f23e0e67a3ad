package app.support;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

final class AllowSwitchCancelListener implements android.view.View.OnClickListener {
    final AppDetailFragment fragment;
    final Switch accessSwitch;
    final Dialog dialog;

    AllowSwitchCancelListener(AppDetailFragment fragment, Switch accessSwitch, Dialog dialog) {
        this.fragment = fragment;
        this.accessSwitch = accessSwitch;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Turning the switch back on runs PolicyCheckListener with true, before cancel() triggers
        // BlockCancelListener.
        accessSwitch.setChecked(true);
        dialog.cancel();
    }
}
