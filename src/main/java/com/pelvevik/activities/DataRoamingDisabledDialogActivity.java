/*
 * Shows one alert dialog over an otherwise empty activity and finishes the activity as soon as the
 * dialog goes away. The positive button opens the system data roaming settings. The neutral button
 * stores a do-not-ask flag in the application's "preferences" file. Cancel adds nothing of its
 * own. Every path ends in dismissal, and so in finish().
 */
package com.pelvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.pixplicity.dinolib.app.DinoApplication;
import com.pelvevik.R;

/**
 * Shown abroad with protection on while data roaming is off: offers the data roaming settings, or
 * not to ask again.
 */
public class DataRoamingDisabledDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is ever set on the activity, so the dialog is the whole screen, and it is
        // built on this activity's context.
        new AlertDialog.Builder(this)
                .setTitle(R.string.data_roaming_notification_title)
                .setMessage(R.string.data_roaming_notification_text)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                    }
                })
                .setNeutralButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Written through the application's preferences instead of this
                        // activity's. commit() writes synchronously on the main thread, and its
                        // boolean result is ignored.
                        DinoApplication.getInstance().getSharedPreferences("preferences", MODE_PRIVATE)
                                .edit().putBoolean("data_roaming_do_not_ask", true).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Without this the empty activity would stay open behind the dismissed
                        // dialog. The dismiss listener runs after any of the three buttons and
                        // after a back press, so every path ends here.
                        finish();
                    }
                })
                .show();
    }
}
