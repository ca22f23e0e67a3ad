/*
 * Handles changes of the detail screen's access switch. A check applies the group's rule with
 * MODE_ALLOW. An uncheck either applies MODE_BLOCK directly or, unless do_not_ask is saved, opens
 * a confirmation dialog wired to BlockConfirmListener, AllowSwitchCancelListener and
 * BlockCancelListener. For ordinary user changes it also moves DinoApp's pending count and may
 * show notices about the android, gms and configured video groups. Fragment flags decide how much
 * of this runs for a given event.
 */
package app.support;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvevik.DinoApp;

import support.Firewall;
import com.pelvevik.R;

final class PolicyCheckListener implements CompoundButton.OnCheckedChangeListener {
    final AppDetailFragment fragment;

    PolicyCheckListener(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // Changes before onCreate or before the first load are ignored entirely.
        if (fragment.firewall == null
                || fragment.policy == null) {
            return;
        }
        // A re-check made by AllowSwitchCancelListener skips everything; the else branch at the
        // end clears the flag.
        if (!fragment.ignoreNextCheck) {
            if (!fragment.skipSwitchEvent) {
                // The android, gms and mediaserver groups, matched by the display name in the
                // arguments, never move the pending count.
                if (!fragment.getArguments().getString(AppDetailFragment.ARG_ITEM_APP_NAME)
                        .equals(((DinoApp) DinoApp.getApp()).androidAppName)
                        && !fragment
                        .getArguments()
                        .getString(AppDetailFragment.ARG_ITEM_APP_NAME)
                        .equals(((DinoApp) DinoApp.getApp()).gmsAppName)
                        && !fragment
                        .getArguments()
                        .getString(AppDetailFragment.ARG_ITEM_APP_NAME)
                        .equals(
                                ((DinoApp) DinoApp.getApp())
                                        .getResources()
                                        .getString(
                                                R.string.mediaserver_name))) {
                    if (isChecked) {
                        DinoApp.hasPremium();
                    }
                    // Without premium, checking adds one to the pending count and unchecking takes
                    // one away; with premium it stays. For example, two allows and one block leave
                    // it 1 higher.
                    if (isChecked
                            && !DinoApp.hasPremium()) {
                        ((DinoApp) DinoApp.getApp()).pendingCount++;
                    } else if (!DinoApp.hasPremium()) {
                        ((DinoApp) DinoApp.getApp()).pendingCount--;
                    }
                }

                // Check whether the android network is blocked.
                // If not, show a notice
                if (isChecked
                        && !((DinoApp) DinoApp.getApp()).androidAllowed) {
                    // While the android group is not allowed, allowing any other group shows a
                    // notice.
                    if (!fragment.policy.groupName
                            .equals(((DinoApp) DinoApp.getApp()).androidAppName)) {
                        DialogUtils.showNotice(fragment.getActivity(), null);
                    }
                }

                // Allowing the group led by the package in R.string.youtube_package outside
                // background mode shows a warning.
                if (isChecked
                        && !(DinoApp.isBackgroundMode()) && ((fragment.policy.leaderPkgName
                        .equals(fragment.getActivity().getResources()
                                .getString(R.string.youtube_package))))) {
                    DialogUtils.showWarning(fragment.getActivity(), null);
                }

                // Allowing a group whose leader is among the gms packages, other than the gms
                // group itself, prompts while the gms group is not allowed.
                if (!fragment.policy.groupName
                        .equals(((DinoApp) DinoApp
                                .getApp()).gmsAppName) && isChecked) {
                    DinoApp app = (DinoApp) DinoApp.getApp();
                    String pkgName = fragment.policy.leaderPkgName;
                    if (app.getGmsPackages().contains(pkgName)
                            && !((DinoApp) DinoApp.getApp()).gmsAllowed) {
                        DialogUtils.showPrompt(fragment.getActivity(),
                                null);
                    }
                }
            } else if (fragment.skipSwitchEvent) {
                // The first event after load only clears the flag here, then falls through to
                // apply the rule below.
                fragment.skipSwitchEvent = false;
            }

            // Unchecking blocks: with do_not_ask unset the choice goes to a dialog, otherwise the
            // block is applied at once.
            if (!isChecked) {
                SharedPreferences preferences = DinoApp.getApp().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                if (!preferences.getBoolean("do_not_ask", false)) {
                    final Dialog dialog = new Dialog(fragment.getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_internet_disable_confirm);
                    // Not cancelable by back or outside touch, so its cancel listener runs from
                    // AllowSwitchCancelListener's cancel() call.
                    dialog.setCancelable(false);

                    dialog.setOnCancelListener(new BlockCancelListener(fragment));

                    TextView blockText = (TextView) dialog.findViewById(R.id.tv_block_body);
                    blockText.setText(fragment.getActivity().getString(R.string.block_message_1s, fragment.policy.groupName));
                    final CheckBox doNotAskAgain = (CheckBox) dialog.findViewById(R.id.cb_dont_ask);
                    dialog.findViewById(R.id.bt_block).setOnClickListener(
                            new BlockConfirmListener(fragment, dialog, doNotAskAgain));

                    dialog.findViewById(R.id.bt_cancel).setOnClickListener(
                            new AllowSwitchCancelListener(fragment, fragment.accessSwitch, dialog));
                    dialog.show();
                    // The rule stays unchanged until a dialog button is pressed.
                    return;
                } else {
                    ((DinoApp) DinoApp.getApp())
                            .updateAppRule(Firewall.Scope.APP,
                                    fragment.policy, DinoApp.ApplyMode.MODE_BLOCK, null);
                    // MODE_BLOCK applies the block; the Item event carries false, and the
                    // fragment answers it by reloading usage.
                    EventBus2.getDefault().post(new Messages.ErrorEvent());
                    EventBus2.getDefault().post(new Messages.Item(fragment.policy.leaderPkgName, false));
                    return;
                }
            }

            // Now make changes in my policy
            ((DinoApp) DinoApp.getApp())
                    .updateAppRule(Firewall.Scope.APP,
                            fragment.policy, DinoApp.ApplyMode.MODE_ALLOW, null);
            // MODE_ALLOW applies the allow; the Item event carries true.
            EventBus2.getDefault().post(new Messages.ErrorEvent());
            EventBus2.getDefault().post(new Messages.Item(fragment.policy.leaderPkgName, true));
        } else {
            // Consumes the one-shot flag, so the next real change is handled normally.
            fragment.ignoreNextCheck = false;
        }

    }
}
