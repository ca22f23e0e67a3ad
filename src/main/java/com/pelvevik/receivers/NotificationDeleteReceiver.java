/*
 * Clears RecentApps whenever the broadcast arrives, ignoring the intent's contents.
 */
package com.pelvevik.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.RecentApps;

public class NotificationDeleteReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        RecentApps.clear();
    }
}
