/*
 * Shows a cancellable dialog after the VPN permission was refused and offers a retry. Cancelling,
 * by the back key or the negative button, disables VPN use in the "preferences" file. Retry sets
 * retryRequested, and onDestroy then broadcasts the SW_CHANGE action after clearing the service's
 * pending-start and dialog-showing flags.
 */
package com.pelvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pixplicity.dinolib.app.DinoVpnService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;

public class VpnInterfaceRejectedDialogActivity extends Activity {

    protected boolean retryRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No new start is asked for while this dialog is up; onDestroy clears the flag again.
        DinoVpnService.setStartPending(true);

        final AlertDialog alert = new AlertDialog.Builder(this, R.style.Theme_Dino_Dialog)
                .setTitle(getResources().getString(R.string.reject_vpn_dialog_title))
                .setMessage(getResources().getString(R.string.reject_vpn_dialog_message))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        finish();

                        // Disable VPN usage
                        DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("enabled", false)
                                .commit();
                    }

                })
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int whichButton) {
                        finish();
                        // Setting the flag after finish() still counts, because finish only
                        // schedules destruction and onDestroy runs later.
                        retryRequested = true;
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int whichButton) {
                        // Cancelling sends the negative button through the same OnCancelListener
                        // as the back key, so both paths disable VPN use.
                        dialog.cancel();
                    }

                })
                .create();
        // With a transparent window background, only what the dialog theme itself draws is
        // visible.
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.show();
    }

    @Override
    protected void onDestroy() {
        DinoVpnService.setStartPending(false);
        DinoVpnService.setDialogShowing(false);
        super.onDestroy();

        // Only a retry sends the broadcast. After a cancel, this method ends with the flags
        // cleared and VPN use disabled.
        if (retryRequested) {
            sendBroadcast(new Intent("com.pelvevik.intent.action.SW_CHANGE"));
        }
    }

}
