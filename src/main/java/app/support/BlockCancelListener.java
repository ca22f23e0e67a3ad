package app.support;

import android.content.DialogInterface;

import com.pelvevik.DinoApp;

import support.Firewall;

/**
 * Runs when the block dialog is cancelled from its cancel button. The group stays allowed, is
 * applied with MODE_ALLOW and is counted as pending.
 */
final class BlockCancelListener implements DialogInterface.OnCancelListener {
    final AppDetailFragment fragment;

    BlockCancelListener(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        ((DinoApp) DinoApp.getApp()).pendingCount++;

        ((DinoApp) DinoApp.getApp()).updateAppRule(Firewall.Scope.APP,
                fragment.policy, DinoApp.ApplyMode.MODE_ALLOW, null);
        EventBus2.getDefault().post(new Messages.ErrorEvent());
        EventBus2.getDefault().post(new Messages.Item(fragment.policy.leaderPkgName, true));
    }
}
