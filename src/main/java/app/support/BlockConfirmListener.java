/*
 * Handles the block button of the block confirmation dialog opened by PolicyCheckListener.
 */
package app.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.pelvevik.DinoApp;

import support.Firewall;

/**
 * Applies the block with MODE_BLOCK, posts the refresh events and closes the dialog.
 */
final class BlockConfirmListener implements android.view.View.OnClickListener {
    final AppDetailFragment fragment;
    final Dialog dialog;
    final CheckBox box;

    public BlockConfirmListener(AppDetailFragment fragment, Dialog dialog, CheckBox box) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.box = box;
    }

    @Override
    public void onClick(View v) {
        ((DinoApp) DinoApp.getApp()).updateAppRule(Firewall.Scope.APP,
                fragment.policy, DinoApp.ApplyMode.MODE_BLOCK, null);
        EventBus2.getDefault().post(new Messages.ErrorEvent());
        EventBus2.getDefault().post(new Messages.Item(fragment.policy.leaderPkgName, false));
        dialog.dismiss();
        // A ticked box saves do_not_ask, after which PolicyCheckListener blocks without asking;
        // commit writes the preference synchronously.
        if (box.isChecked()) {
            DinoApp.getApp().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("do_not_ask", true).commit();
        }
    }
}
