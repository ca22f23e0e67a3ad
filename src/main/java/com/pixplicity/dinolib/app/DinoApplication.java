/*
 * An abstract Application base that keeps a static reference to itself and caches travel-tracking
 * settings from the "preferences" shared preferences in static fields. Subclasses implement the
 * session, VPN, usage and traffic callbacks it declares. The static travel getters load each value
 * lazily on first read, and the setters write it back with commit. getInstance is null until
 * onCreate runs, so none of the static helpers may be called before then. onCreate also derives
 * the first-run flag and installs a CrashLogger as the default uncaught-exception handler.
 */
package com.pixplicity.dinolib.app;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.support.CrashLogger;
import app.support.DataUsageEntry;
import app.support.DataUsageStore;
import app.support.EventBus2;
import app.support.Messages;
import app.support.R;
import support.Firewall;

public abstract class DinoApplication extends Application {

    /**
     * Assigned in onCreate before super.onCreate, so code reached from there can already use it.
     */
    public static DinoApplication instance;

    public DataUsageStore dataUsageStore;

    /**
     * -1 means not yet read from preferences; 0 means no start is stored, because getTravelStart
     * reads a missing key as 0.
     */
    private static long travelStart = -1, travelStartTest = -1;

    /**
     * null means not yet read from preferences; isTravelAbroadTest fills it on first use.
     */
    private static Boolean travelAbroadTest;

    private String appName;

    /**
     * Inverse of the stored "had_first_run" flag, read in onCreate; this class never writes that
     * flag.
     */
    public boolean firstRun = true;

    public static DinoApplication getInstance() {
        return instance;
    }

    /**
     * Returns the test start only when it is positive and test mode is on. For example, with
     * travelStart 1000, travelStartTest 0 and test mode on, the result is still 1000.
     */
    public static long getTravelStart() {
        if (travelStart < 0) {
            travelStart = getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).getLong("travel_start", 0);
        }
        if (travelStartTest < 0) {
            travelStartTest = getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).getLong("travel_start_test", 0);
        }
        if (travelStartTest > 0 && isTravelAbroadTest()) {
            return travelStartTest;
        } else {
            return travelStart;
        }
    }

    /**
     * Updates the cache first, so a later getTravelStart does not reread preferences. Passing 0
     * removes the key, which reads back as 0. Unlike the test setters, this does not call
     * refreshTravelState.
     */
    public static void setTravelStart(long travelStart) {
        DinoApplication.travelStart = travelStart;
        if (travelStart == 0) {
            getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().remove("travel_start").commit();
            return;
        }
        getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putLong("travel_start", DinoApplication.travelStart).commit();
    }

    /**
     * Zero removes the key and posts ConnectEvent(false); any other value is stored and posts
     * ConnectEvent(true). Both paths end with refreshTravelState.
     */
    public static void setTravelStartTest(long travelStart) {
        DinoApplication.travelStartTest = travelStart;
        if (travelStart == 0) {
            getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().remove("travel_start_test").commit();
            EventBus2.getDefault().post(new Messages.ConnectEvent(false));
        } else {
            getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putLong("travel_start_test", DinoApplication.travelStartTest).commit();
            EventBus2.getDefault().post(new Messages.ConnectEvent(true));
        }
        getInstance().refreshTravelState();
    }

    public static void setTravelAbroadTest(boolean travelAbroadTest) {
        DinoApplication.travelAbroadTest = travelAbroadTest;
        getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("travel_abroad_test", DinoApplication.travelAbroadTest).commit();
        getInstance().refreshTravelState();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isTravelAbroadTest() {
        if (travelAbroadTest == null) {
            travelAbroadTest = getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("travel_abroad_test", false);
        }
        return travelAbroadTest;
    }

    public abstract void refreshTravelState();

    public abstract void onSessionStart();

    public abstract void onSessionStop();

    public abstract void onStatsChanged(boolean missingUsageStatsAccess, long monthlyUsage, boolean missingVpnAccess, long proxyUsage);

    /**
     * Called when the VPN state has changed.
     */
    public abstract void onVpnStateChanged(boolean ondemand);

    public abstract void onVpnFailure(DinoVpnService.VpnError error, int code, Throwable e);

    public abstract void onTrafficUsage(DataUsageEntry trafficEntry, long radioSent, long radioRcvd, long wifiSent, long wifiRcvd);

    public abstract void onUsageUpdate(boolean missingUsageStatsAccess, long reportedUsages, boolean missingVpnAccess, long proxyUsage);

    public abstract void onMessage(final String title, final String message);

    public abstract void onDataUsage(long monthlyUsage, long travelUsage);

    public abstract void onRefresh();

    public abstract void log(String[] messages, Throwable e);

    public abstract void onTrafficUpdate(DataUsageEntry trafficEntry, long travelUsage, long radioRcvd, long wifiSent, long wifiRcvd);

    @Override
    public void onCreate() {
        // Set before onSessionStart and before DataUsageStore is built, so subclass code and the
        // static helpers they reach can call getInstance.
        instance = this;
        super.onCreate();
        onSessionStart();

        dataUsageStore = new DataUsageStore(this);

        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        firstRun = !settings.getBoolean("had_first_run", false);

        // The instanceof check keeps a second CrashLogger from replacing one that is already
        // installed; DinoVpnService runs the same check.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(getApplicationContext()));
        }
    }

    /**
     * Cached after the first call. Uses the label from the package manager, and falls back to
     * R.string.app_name when the package lookup throws NameNotFoundException.
     */
    public final String getAppName() {
        if (appName == null) {
            PackageManager pm = getInstance().getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(getInstance().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (ai != null) {
                appName = pm.getApplicationLabel(ai).toString();
            } else {
                appName = getString(R.string.app_name);
            }
        }
        return appName;
    }

    /**
     * Provides the id used for the current foreground notification.
     *
     * @return the id of the current notification
     */
    public int getForegroundNotificationId() {
        // 0 is what DinoVpnService treats as no foreground notification, so with this default it
        // never calls startForeground.
        return 0;
    }

    /**
     * Build a notification with the given values.
     *
     * @param mobileUsage The mobile usage value
     * @param travelUsage The travel usage value.
     * @return A newly instantiated Notification object.
     */
    public Notification buildNotification(long mobileUsage, long travelUsage) {
        // Only called by DinoVpnService when getForegroundNotificationId is non-zero; usage values
        // are -1 when DataUsageService has no instance.
        return null;
    }

    public abstract PendingIntent getConfigurePendingIntent();

    public abstract Intent getMainIntent();

    /**
     * Default used when a subclass supplies no rule lookup.
     */
    public Firewall.Verdict getRuleForNames(PackageNames packageNames) {
        return Firewall.Verdict.NO_RULE_NO_PENDING_ENTRY;
    }
}
