/*
 * Asks for VPN permission, starts the VPN and the DataUsageService, and then acts on the
 * permission dialog's result. onCreate defers the request through an AsyncTask. onActivityResult
 * handles request code 10017: on cancel it launches VpnInterfaceRejectedDialogActivity, and on
 * approval it schedules a reconnect in the two Wi-Fi-disabled states. It finishes the activity for
 * every request code. The handled flag tells onDestroy whether that result arrived; if not,
 * onDestroy stops the VPN.
 */
package com.pelvevik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import app.support.TraceLog;
import app.support.VpnResultListener;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pelvevik.DinoApp;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver;

/**
 * Requests the VPN permission and starts the VPN, then handles the result of the VPN permission
 * dialog.
 */
public class VpnInterfaceDialogActivity extends BaseActivity implements VpnResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // doInBackground does nothing. The task only serves to run onPostExecute on the main
        // thread after onCreate has returned.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(final Void... params) {
                return null;
            }

            @Override
            protected final void onPostExecute(final Void result) {
                DinoVpnService.requestPermissionAndStart(VpnInterfaceDialogActivity.this, true);
                // Start the data usage service
                VpnInterfaceDialogActivity.this.startService(new Intent(VpnInterfaceDialogActivity.this,
                        DataUsageService.class));
            }

        }.execute();
    }

    @Override
    public final int getContentId() {
        return 0;
    }

    @Override
    public final boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handled is true only after onActivityResult processed request code 10017. If the
        // activity is destroyed without that result, the dialog flag is cleared and the VPN is
        // stopped.
        if (!handled) {
            DinoVpnService.setDialogShowing(false);
            DinoVpnService.stopVpn(this);
        }
    }

    private boolean handled;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final DinoApp dinoApp = (DinoApp)DinoApp.getInstance();
        TraceLog.log("onVpnActivityResult()");
        boolean verdict;
        switch (requestCode) {
            // Request code of the VPN permission dialog
            case 10017:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // The rejection screen is shown only while the service still records the
                    // dialog as showing. It is started from the application context, which
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    if (DinoVpnService.isDialogShowing()) {
                        DinoApp.setMobileDataLocked(true);
                        final Intent retryIntent = new Intent(dinoApp, VpnInterfaceRejectedDialogActivity.class);
                        retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dinoApp.startActivity(retryIntent);
                    }
                } else {
                    // After approval, a ReconnectTask is posted 1000 ms later on this thread's
                    // handler, but only in one of the two Wi-Fi-disabled connectivity states.
                    if (ConnectivityStateChangeReceiver.getCurrentState() ==
                            ConnectivityStateChangeReceiver.ConnectionState.ABROAD_WIFI_DISABLED ||
                            ConnectivityStateChangeReceiver.getCurrentState() ==
                                    ConnectivityStateChangeReceiver.ConnectionState.HOME_WIFI_DISABLED) {
                        final Handler handler = new Handler();
                        TraceLog.log("onVpnActivityResult() posting ReconnectTask");
                        handler.postDelayed(dinoApp.new ReconnectTask(handler), 1000);
                    }
                }
                DinoVpnService.setDialogShowing(false);
                DinoVpnService.handleActivityResult(dinoApp, requestCode, resultCode);
                verdict = true;
                TraceLog.log("onVpnActivityResult() returning true");
                break;
            // Any other request code goes to the superclass and leaves handled false, so onDestroy
            // will stop the VPN.
            default:
                verdict = false;
                TraceLog.log("onVpnActivityResult() returning false");
        }
        if (verdict) {
            DinoVpnService.setDialogShowing(false);
            handled = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishing for every request code means this activity never outlives the permission
        // result.
        finish();
    }

}
