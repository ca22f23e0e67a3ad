package com.pixplicity.dinolib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.support.ConnectivityHelper;
import support.Firewall;

/**
 * Any broadcast this receiver gets only makes a running worker re-evaluate its blocking rules.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    /**
     * Last known network type, kept between calls. It starts as Wi-Fi.
     */
    static int lastNetworkType = Firewall.FileConnInfo.ALLOWED_WIFI;

    public NetworkStateChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DinoVpnService.notifyBlockingRuleChanged();
    }


    /**
     * Maps Wi-Fi to ALLOWED_WIFI and mobile to ALLOWED_MOBILE. With no active network, or any
     * other type, the previous value is returned unchanged, so the first call with no network
     * yields ALLOWED_WIFI.
     */
    public static int getCurrentNetworkType(Context context) {
        ConnectivityHelper helper = ConnectivityHelper.getInstance(context);
        NetworkInfo networkInfo = helper.connectivityManager.getActiveNetworkInfo();
        int networkType = 0;
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                networkType = 1;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                networkType = 2;
        }
        switch (networkType) {
            case 1:
                lastNetworkType = Firewall.FileConnInfo.ALLOWED_WIFI;
                break;
            case 2:
                lastNetworkType = Firewall.FileConnInfo.ALLOWED_MOBILE;
                break;
            default: // don't modify on none
                break;
        }
        return lastNetworkType;
    }
}
