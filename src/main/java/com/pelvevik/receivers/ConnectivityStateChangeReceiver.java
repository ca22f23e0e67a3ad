/*
 * Classifies connectivity on each received broadcast into one of six states, stores the state in a
 * static field read through getCurrentState, and posts it on the event bus. Each combines home or
 * abroad with Wi-Fi connected, Wi-Fi not connected, or no connection. The data-roaming setting is
 * posted first on every call. While the VPN dialog is showing, processing stops there. Otherwise
 * the receiver stamps or clears the travel start as network roaming begins or ends, posting a
 * ConnectEvent for each change, and then works out the state.
 */
package com.pelvevik.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pixplicity.dinolib.app.DinoVpnService;
import com.pelvevik.DinoApp;

import java.util.Date;

import app.support.EventBus2;
import app.support.Messages;

public class ConnectivityStateChangeReceiver extends BroadcastReceiver
{
	/**
	 * Shared by all receiver instances and null until the first broadcast gets past the dialog
	 * check, so callers of getCurrentState must handle null.
	 */
	private static ConnectionState currentState;
	/**
	 * Looked up on the first call that passes the dialog check and reused on later calls to the
	 * same receiver instance.
	 */
	private NetworkInfo networkInfo;
	private TelephonyManager telephonyManager;

	public static enum ConnectionState
	{
		ABROAD_WIFI_CONNECTED,
		HOME_WIFI_CONNECTED,
		HOME_WIFI_DISABLED,
		ABROAD_WIFI_DISABLED,
		HOME_NO_CONNECTION,
		ABROAD_NO_CONNECTION;
	}

	public static ConnectionState getCurrentState()
	{
		return currentState;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Posted before the dialog check, so listeners receive the roaming setting even when the
		// rest of the method is skipped.
		if (((DinoApp) DinoApp.getInstance()).isDataRoamingEnabled())
		{
			EventBus2.getDefault().post(new Messages.DataRoamingEvent(true));
		}
		else
		{
			EventBus2.getDefault().post(new Messages.DataRoamingEvent(false));
		}

		if(DinoVpnService.isDialogShowing())
			return;

		if (telephonyManager == null)
		{
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		if (networkInfo == null)
		{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		boolean roaming = telephonyManager.isNetworkRoaming();
		boolean wifiConnected = networkInfo.isConnected();
		// Only the presence of the "travel_start" key is tested, not its value.
		boolean travelStartPresent = DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).contains("travel_start");

		// Only transitions act. Roaming with no recorded start stamps the current time and posts
		// ConnectEvent(true). A recorded start while not roaming calls setTravelStart(0) and posts
		// ConnectEvent(false). Steady states post nothing.
		if (roaming && !travelStartPresent)
		{
			DinoApp.setTravelStart(new Date().getTime());
			EventBus2.getDefault().post(new Messages.ConnectEvent(true));

		}
		else if (!roaming && travelStartPresent)
		{
			DinoApp.setTravelStart(0);
			EventBus2.getDefault().post(new Messages.ConnectEvent(false));
		}

		// The test flag forces the abroad states even when the network is not roaming.
		boolean isAbroad = DinoApp.isTravelAbroadTest() || roaming;

		ConnectionState connectionState = null;

		// Together with the next block this always assigns a state, since wifiConnected is either
		// true or false.
		if (wifiConnected)
		{
			if (isAbroad)
			{
				connectionState = ConnectionState.ABROAD_WIFI_CONNECTED;
			}
			else
			{
				connectionState = ConnectionState.HOME_WIFI_CONNECTED;
			}
		}

		if (!wifiConnected)
		{
			if (isAbroad)
			{
				connectionState = ConnectionState.ABROAD_WIFI_DISABLED;
			}
			else
			{
				connectionState = ConnectionState.HOME_WIFI_DISABLED;
			}
		}

		boolean needsRestore = ((DinoApp) DinoApp.getInstance()).mobileDataNeedsRestore();

		boolean isAirplaneModeOn;

		DinoApp dinoApp = ((DinoApp) DinoApp.getInstance());

		// The airplane-mode setting is read from Settings.System before API 17 and from
		// Settings.Global after; an unset value defaults to 0, meaning off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			isAirplaneModeOn = Settings.System.getInt(dinoApp.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		else
		{
			isAirplaneModeOn = Settings.Global.getInt(dinoApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		// Overrides the Wi-Fi result: for example, Wi-Fi connected while roaming but with airplane
		// mode on gives ABROAD_NO_CONNECTION.
		if (needsRestore || isAirplaneModeOn)
		{
			if (!isAbroad)
			{
				connectionState = ConnectionState.HOME_NO_CONNECTION;
			}
			else
			{
				connectionState = ConnectionState.ABROAD_NO_CONNECTION;
			}
		}

		if (connectionState != null)
			currentState = connectionState;


		// The enum value itself is the event object posted.
		EventBus2.getDefault().post(connectionState);
	}
}
