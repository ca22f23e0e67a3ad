/*
 * Reacts to package broadcasts by dropping the cached package and app info, then notifying the
 * group-list URI observers and EventBus2 subscribers so app lists reload. A removal flagged with
 * EXTRA_REPLACING is skipped, because the package comes back in the following add broadcast.
 */
package com.pixplicity.dinolib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.support.EventBus2;
import app.support.GroupRecord;
import app.support.Messages;
import app.support.PackageCache;

public class PackageInstallReceiver extends BroadcastReceiver {

    public PackageInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing or empty action is ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Log.i("NRFW", "package installed receiver. action=" + action);
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) &&
                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            Log.i("NRFW", "replacing. ignore");
            return;
        }
        //update app info
        PackageCache.clear();
        AppInfo.clearCache();
        //update app list
        context.getContentResolver().notifyChange(GroupRecord.CONTENT_URI, null);
        EventBus2.getDefault().post(new Messages.DataEvent());
    }
}
