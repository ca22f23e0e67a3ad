package com.pixplicity.dinolib.app;

import android.app.PendingIntent;
import android.content.Intent;

import app.support.DataUsageEntry;

/**
 * The engine's host application in tests, with no reaction to the engine's callbacks.
 */
public class TestApplication extends DinoApplication {

    @Override
    public void refreshTravelState() {
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onSessionStop() {
    }

    @Override
    public void onStatsChanged(boolean missingUsageStatsAccess, long monthlyUsage, boolean missingVpnAccess, long proxyUsage) {
    }

    @Override
    public void onVpnStateChanged(boolean ondemand) {
    }

    @Override
    public void onVpnFailure(DinoVpnService.VpnError error, int code, Throwable e) {
    }

    @Override
    public void onTrafficUsage(DataUsageEntry trafficEntry, long radioSent, long radioRcvd, long wifiSent, long wifiRcvd) {
    }

    @Override
    public void onUsageUpdate(boolean missingUsageStatsAccess, long reportedUsages, boolean missingVpnAccess, long proxyUsage) {
    }

    @Override
    public void onMessage(String title, String message) {
    }

    @Override
    public void onDataUsage(long monthlyUsage, long travelUsage) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onPackagesFailed(String[] packageNames, Throwable e) {
    }

    @Override
    public void onTrafficUpdate(DataUsageEntry trafficEntry, long travelUsage, long radioRcvd, long wifiSent, long wifiRcvd) {
    }

    @Override
    public PendingIntent getConfigurePendingIntent() {
        return null;
    }

    @Override
    public Intent getMainIntent() {
        return null;
    }
}
