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
        // The switch is turned back on without PolicyCheckListener acting on it: cancel() has
        // BlockCancelListener apply and count the allow once.
        fragment.ignoreNextCheck = true;
        accessSwitch.setChecked(true);
        dialog.cancel();
    }
}
