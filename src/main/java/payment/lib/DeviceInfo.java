/*
 * Static helpers that read device state: telephony values gated on the phone-state permission,
 * screen size, network and airplane-mode state, and an identifier. getSubscriberId falls back to
 * getDeviceId, which falls back to a random UUID kept in private preferences, so that chain ends
 * in a non-empty string. OperatorInfo holds the mobile country and network codes split from the
 * SIM operator string, each defaulting to "0".
 */
package payment.lib;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceInfo {

    /**
     * checkCallingOrSelfPermission passes if either the calling process or this app holds
     * READ_PHONE_STATE; every telephony read in this class that uses it is skipped when it fails.
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only SIM_STATE_READY counts; absent, locked or unknown SIM states and a missing permission
     * all give false.
     */
    public static boolean hasSim(Context context) {
        if (hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            switch (simState) {
                case TelephonyManager.SIM_STATE_READY:
                    return true;
            }
        }
        return false;
    }

    /**
     * The size constants rise from SMALL to XLARGE, so the comparison treats both LARGE and XLARGE
     * layouts as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Either the build brand or the system property may match, ignoring case; a missing property
     * is null and just fails its half of the test.
     */
    public static boolean isNook() {
        final String brand = Build.BRAND;
        final String nookManufacturer = System.getProperty("ro.nook.manufacturer");

        return (brand != null && brand.equalsIgnoreCase("nook")) || (nookManufacturer != null && nookManufacturer.equalsIgnoreCase("nook"));
    }

    /**
     * Without the permission the result is an empty string; otherwise it is whatever
     * getLine1Number returns, which may be null or empty.
     */
    public static String getPhoneNumber(Context context) {
        String phoneNumber = "";
        if (hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                phoneNumber = telephonyManager.getLine1Number();
            }
        }
        return phoneNumber;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static DeviceInfo.OperatorInfo getOperatorInfo(Context context) {
        String networkOperator = null;
        if (hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                networkOperator = telephonyManager.getSimOperator();
            }
        }
        DeviceInfo.OperatorInfo operatorInfo = new DeviceInfo.OperatorInfo();
        // Only operator strings of length 5 or 6 are split: the first three characters become the
        // MCC and the rest the MNC, so "12345" gives mcc 123 and mnc 45. Any other length, or no
        // permission, leaves both at "0".
        if (networkOperator != null && networkOperator.length() > 4 && networkOperator.length() < 7) {
            operatorInfo.setMcc(new String(networkOperator.substring(0, 3)));
            operatorInfo.setMnc(new String(networkOperator.substring(3, networkOperator.length())));
        }
        Logger.instance.debug("Got mcc=" + operatorInfo.mcc + " mnc=" + operatorInfo.mnc);
        return operatorInfo;
    }

    public static class OperatorInfo {
        /**
         * A setter keeps the "0" default when given non-numeric text, so the stored strings always
         * hold parsed integers and the int getters can parse them back.
         */
        private String mcc = "0";
        private String mnc = "0";

        public void setMcc(String mcc) {
            try {
                // Parsing and re-formatting drops leading zeros, so "01" is stored as "1"; a null
                // argument also throws NumberFormatException and keeps the old value.
                this.mcc = String.valueOf(Integer.parseInt(mcc, 10));
            } catch (NumberFormatException e) {
                Logger.instance.warn("MCC must be a number (as string)");
            }
        }

        public String getMcc() {
            return mcc;
        }

        public int getMccInt() {
            return Integer.parseInt(mcc);
        }

        public String getMnc() {
            return mnc;
        }

        public int getMncInt() {
            return Integer.parseInt(mnc);
        }

        public void setMnc(String mnc) {
            try {
                this.mnc = String.valueOf(Integer.parseInt(mnc, 10));
            } catch (NumberFormatException e) {
                Logger.instance.warn("MNC must be a number (as string)");
            }
        }
    }


    /**
     * ANDROID_ID is preferred; only when it is empty is the "uuid" preference read, and a new UUID
     * is created and committed when that is empty too, so later calls return the same value.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(deviceId)) {
            // fall back to a stored random UUID
            SharedPreferences preferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);

            deviceId = preferences.getString("uuid",
                    null);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("uuid",
                        deviceId);
                PreferencesHelper.commit(editor);
            }
        }

        return deviceId;
    }

    /**
     * With a ready SIM the subscriber id is tried first and the device id is used if it is empty;
     * without a ready SIM the device id is used directly.
     */
    public static String getSubscriberId(Context context) {
        String deviceId = null;
        if (hasSim(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getSubscriberId();
            }

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getDeviceId(context);
            }
        } else {
            deviceId = getDeviceId(context);
        }
        return deviceId;
    }

    /**
     * Anything other than an active TYPE_MOBILE network, including no network or no
     * ConnectivityManager, reports "wifi".
     */
    public static String getConnectionType(Context context) {
        String connectionType = "wifi";
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((conMan != null) && conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
            connectionType = "mobile";
        }
        return connectionType;
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {

        boolean isEnabled;

        // Settings.Global is used from API 17 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Both reads default to 0, so a setting that is absent counts as airplane mode off.
            isEnabled = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isEnabled = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

        return isEnabled;
    }
}
