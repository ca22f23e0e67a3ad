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
    static int lastNetworkType = Firewall.NetworkType.WIFI;

    public NetworkStateChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DinoVpnService.notifyBlockingRuleChanged();
    }


    /**
     * Maps Wi-Fi to NetworkType.WIFI and mobile to NetworkType.MOBILE. With no active network, or any
     * other type, the previous value is returned unchanged, so the first call with no network
     * yields NetworkType.WIFI.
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
                lastNetworkType = Firewall.NetworkType.WIFI;
                break;
            case 2:
                lastNetworkType = Firewall.NetworkType.MOBILE;
                break;
            default: // don't modify on none
                break;
        }
        return lastNetworkType;
    }
}
