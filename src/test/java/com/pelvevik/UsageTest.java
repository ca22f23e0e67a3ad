/*
 * Exercises the app's data-usage features end to end on the host. Each test launches through
 * Start.launch, installs apps with MainScreenTest.install, waits for the usage service with
 * loaded, feeds bytes with recordUsage and publishes them with tick. It then asserts on service
 * totals, the Usage tab, firewall verdicts or posted notifications. Tests about limits start the
 * VPN engine with startVpn so the firewall decides, and end with stopVpn. The Config shadows
 * replace the VPN builder, tunnel service and proc file reader, so no real tunnel or kernel file
 * is touched.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.DeveloperSettingsActivity;
import com.pelvevik.activities.NotificationHandlerActivity;
import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pixplicity.dinolib.app.PackageNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.support.ByteFormatter;
import app.support.DataUsageStore;
import app.support.EventBus2;
import app.support.Messages;
import app.support.RecentApps;
import app.support.TabbedFragment;
import app.support.TunnelManager;
import device.ShadowProcFileReader;
import device.ShadowTunnelVpnService;
import device.ShadowVpnBuilder;
import support.Firewall;

/**
 * The usage jobs from the start command's launch: J11 accounting, J6 the Usage tab, J9 clear
 * stats, J12 limits, J14 notifications, J19 developer settings.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowTunnelVpnService.class, ShadowProcFileReader.class})
public class UsageTest {

    // Byte multiplier: 3 * K is 3072 bytes, which the app shows as 3 kB, and K * K * K is
    // 1073741824.
    private static final long K = 1024;

    // The host's application, used for preferences, system services and the content resolver.
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void usageOfTwoAppsShowsPerPeriodInTheUsageTabAndSurvivesARestart() throws Exception {
        // The billing period began yesterday; an earlier day and an earlier trip are stored.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Committed before launch so the service reads this period start on its first load.
        app.getSharedPreferences("preferences", 0).edit().putInt("period_start", yesterday.get(Calendar.DAY_OF_MONTH) - 1).commit();
        Calendar earlier = (Calendar) yesterday.clone();
        // Three days before today, so the 5 kB stored at this date falls before the period start
        // and stays out of every total below.
        earlier.add(Calendar.DAY_OF_MONTH, -2);
        DataUsageStore store = DinoApp.getInstance().dataUsageStore;
        store.addUsage("org.example.maps", 5 * K, earlier.getTime(), false);
        // The true flag marks yesterday's 7 kB, yet travelUsage later leaves it out, because the
        // counted trip begins at launch.
        store.addUsage("org.example.maps", 7 * K, yesterday.getTime(), true);
        store.addUsage("org.example.news", 2 * K, yesterday.getTime(), false);
        // Abroad now: the travel period starts with the launch.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

        // Roaming is already set when launch runs, so the service starts a travel period at
        // startup.
        Activity activity = Start.launch();
        // Apps are installed after launch; their UIDs let the service map usage to the names Maps
        // and News.
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        MainScreenTest.install("org.example.news", "News", 10102);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);
        service.recordUsage("org.example.news", 1 * K);
        // Until tick runs, the tab's rows and chart do not reflect the bytes just recorded.
        tick();

        // 13 kB is yesterday's 7 kB and 2 kB plus today's 3 kB and 1 kB; the earlier 5 kB is
        // outside the period.
        assertEquals(13 * K, service.monthlyUsage);
        // Only the 3 kB and 1 kB recorded after launch count for the trip.
        assertEquals(4 * K, service.travelUsage);
        // While travelling the tab shows the travel period first.
        assertEquals("[Maps, 3 kB, News, 1 kB]", rows(activity).toString());
        // Chart points are cumulative per day: nothing for the trip yesterday, 4096 bytes today.
        assertEquals("[0, 4096]", chart(activity));
        ((Spinner) activity.findViewById(R.id.sp_monthly_travel)).setSelection(0);
        // Selecting index 0 switches the tab to the monthly period; settle lets it reload rows and
        // chart.
        Start.settle();
        // Monthly rows: Maps 7 + 3 = 10 kB, News 2 + 1 = 3 kB.
        assertEquals("[Maps, 10 kB, News, 3 kB]", rows(activity).toString());
        // 9216 is yesterday's 9 kB; 13312 adds today's 4 kB for 13 kB.
        assertEquals("[9216, 13312]", chart(activity));
        // a touch on today's point marks it with its date and total
        XYPlot plot = (XYPlot) activity.findViewById(R.id.mySimpleXYPlot);
        // Drawing once lays out the plot, so the grid rectangle has real bounds for the touch
        // coordinates.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        RectF grid = plot.getGraphWidget().getGridRect();
        // One pixel inside the grid's right edge lands on the last x value, today's point.
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.right - 1, grid.centerY(), 0));
        // getXValueMarkers is not public, so it is reached by reflection.
        Method markers = XYPlot.class.getDeclaredMethod("getXValueMarkers");
        markers.setAccessible(true);
        assertEquals(ByteFormatter.formatDate(new Date()) + ": 13 kB", ((List<XValueMarker>) markers.invoke(plot)).get(0).getText());

        ListView list = (ListView) activity.findViewById(R.id.lv_apps);
        // Row 0 is Maps, so the detail screen opens with its package in the packages extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("org.example.maps", detail.getStringExtra("packages"));

        // A restart reads the same totals back from the daily log.
        service.onDestroy();
        // A new service instance must rebuild its totals from the stored daily log, not from the
        // old instance's memory.
        Robolectric.buildService(DataUsageService.class).create();
        DataUsageService restarted = loaded();
        assertEquals(13 * K, restarted.monthlyUsage);
        assertEquals(4 * K, restarted.travelUsage);
        // 3 kB is what Maps recorded since launch, not its 10 kB for the month.
        assertEquals(3 * K, restarted.getAppUsage("org.example.maps").totalBytes);
    }

    @Test
    public void gigabytesOfUsageShowWhole() throws Exception {
        // K is a long, so 3 * K * K * K does not overflow; the value is stored for today before
        // launch so the first load reads it.
        DinoApp.getInstance().dataUsageStore.addUsage("org.example.maps", 3 * K * K * K, new Date(), false);
        Activity activity = Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        loaded();
        tick();
        // Whole gigabytes show without decimals.
        assertEquals("[Maps, 3 GB]", rows(activity).toString());
    }

    @Test
    public void startingATripKeepsTodaysUsageAtHome() throws Exception {
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        // Setting roaming alone is not noticed; the delivered connectivity broadcast is what makes
        // the app start the trip.
        MainScreenTest.deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for the reload triggered by the trip start before recording more usage.
        service = loaded();
        service.recordUsage("org.example.maps", 1 * K);
        tick();

        // The month keeps both 3 kB and 1 kB, the trip only the 1 kB recorded after roaming began.
        assertEquals(4 * K, service.monthlyUsage);
        assertEquals(1 * K, service.travelUsage);
        assertEquals(1 * K, service.getAppUsage("org.example.maps").totalBytes);
    }

    @Test
    public void overlappingReloadsCountTheUsageOnce() throws Exception {
        // Stored before launch, so every load reads these 3 kB back from the store.
        DinoApp.getInstance().dataUsageStore.addUsage("org.example.maps", 3 * K, new Date(), false);
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        DataUsageService service = loaded();
        // Two reloads requested back to back overlap, yet the total must stay 3 kB, not a multiple
        // of it.
        service.loadAppList();
        service.loadAppList();
        // loaded waits until refreshing is false, so both reloads have finished.
        service = loaded();
        tick();
        assertEquals(3 * K, service.monthlyUsage);
    }

    @Test
    public void aNewDayCountsFromZeroAndKeepsYesterdayInTheMonth() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        app.getSharedPreferences("preferences", 0).edit().putInt("period_start", yesterday.get(Calendar.DAY_OF_MONTH) - 1).commit();
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);
        tick();

        // Midnight passes: what was saved today is yesterday's, and the last tick was yesterday.
        ContentValues day = new ContentValues();
        // With no selection the update rewrites the day column of every daily_log row to
        // yesterday, as if today's saved rows dated from before midnight.
        day.put("day", DinoApp.getInstance().dataUsageStore.dayFormat.format(yesterday.getTime()));
        app.getContentResolver().update(Uri.parse("content://" + app.getString(R.string.provider_authority) + "/daily_log"), day, null, null);
        // lastRefresh is private; setting it to yesterday makes the next tick see a change of day.
        Field lastRefresh = DataUsageService.class.getDeclaredField("lastRefresh");
        lastRefresh.setAccessible(true);
        lastRefresh.set(service, yesterday.getTime());
        // This tick rolls the service over to the new day before fresh usage arrives.
        tick();
        service = loaded();
        service.recordUsage("org.example.maps", 1 * K);
        tick();

        // Today's count starts from zero, so only the new 1 kB.
        assertEquals(1 * K, service.getAppUsage("org.example.maps").totalBytes);
        // The month still holds yesterday's 3 kB plus today's 1 kB.
        assertEquals(4 * K, service.getAppUsage("org.example.maps").monthlyBytes);
        assertEquals(4 * K, service.monthlyUsage);
        // The store's total for today is 1 kB, since the rewritten rows now belong to yesterday.
        assertEquals(1 * K, DinoApp.getInstance().dataUsageStore.getDayTotal(new Date()));
    }

    @Test
    public void usageQueuedWhileTheServiceIsAwayIsChargedOnce() throws Exception {
        Start.launch();
        // An array so the anonymous callback can increment it.
        final int[] charged = {0};
        // Two rounds: the first binds with a callback while the service is gone, the second
        // rebinds with none, so a replay of queued requests would count again.
        for (int reconnect = 0; reconnect < 2; reconnect++) {
            // the host loses the service, and creates it again when the app binds next
            for (ServiceConnection connection : shadowOf((Application) app).getBoundServiceConnections()) {
                // Disconnecting every bound connection acts as the host losing the service.
                connection.onServiceDisconnected(new ComponentName(app, DataUsageService.class));
            }
            DataUsageService.bind(reconnect > 0 ? null : new DataUsageService.UsageCallback() {
                @Override
                public void onReady(DataUsageService service) {
                    charged[0]++;
                }
            });
            // The new instance is created after bind, so the request queued by bind must wait for
            // it.
            Robolectric.buildService(DataUsageService.class).create();
            Start.settle();
        }
        // The callback queued while the service was away runs exactly once across both reconnects.
        assertEquals(1, charged[0]);
    }

    @Test
    public void clearStatsFromTheMenuEmptiesTheTotals() throws Exception {
        Activity activity = Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);
        tick();
        assertEquals("[Maps, 3 kB]", rows(activity).toString());

        // The menu item opens a confirmation dialog, and only its positive button clears the
        // stats.
        shadowOf(activity).clickMenuItem(R.id.action_clear_stats);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the clearing and the tab's reload run.
        Start.settle();

        assertEquals(0, service.monthlyUsage);
        assertEquals(0, service.getAppUsage("org.example.maps").monthlyBytes);
        // The store's first day of the period is empty too, not only the service's in-memory
        // totals.
        assertEquals(0, DinoApp.getInstance().dataUsageStore.getDayTotal(DataUsageService.getPeriodStart()));
        assertEquals("[]", rows(activity).toString());
        // With no rows, the empty-state texts of both list and chart are shown.
        assertTrue(activity.findViewById(R.id.tv_no_apps_transmited_data).isShown());
        assertTrue(activity.findViewById(R.id.tv_no_plot_data).isShown());
        // the next start opens the tab with the stored lists, which hold no app now
        tick();
        // The tick before this saves the cleared lists, so a fresh launch shows no rows instead of
        // old ones.
        Activity again = Start.launch();
        assertEquals("[]", rows(again).toString());
        assertTrue(again.findViewById(R.id.tv_no_apps_transmited_data).isShown());
    }

    @Test
    public void anAppOverItsLimitIsBlockedAfterAWarning() throws Exception {
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        PackageNames maps = PackageNames.of(new String[]{"org.example.maps"});
        // An allow rule for Maps, so the verdict before the limit is SHOULD_ALLOW rather than no
        // rule.
        Firewall.getInstance(app).setRule(Firewall.Scope.APP, "org.example.maps", maps, Firewall.RuleType.ALLOW);
        DataUsageService service = loaded();
        // The VPN runs so the firewall's decisions take the limit into account.
        ServiceController<DinoVpnService> vpn = startVpn();
        // what the detail screen's limit spinner does
        service.getAppUsage("org.example.maps").setMonthlyLimit(100 * K);

        // 85 kB of a 100 kB limit posts the warning but still allows traffic.
        service.recordUsage("org.example.maps", 85 * K);
        // Per-app notification IDs are an offset plus the package name's hashCode, so each app has
        // its own warning and limit notifications.
        assertEquals(app.getString(R.string.notification_app_monthly_warning_title_1s, "Maps"), title(109 + "org.example.maps".hashCode()));
        assertEquals(Firewall.Verdict.SHOULD_ALLOW, decide(maps));

        // 85 + 20 = 105 kB passes the 100 kB limit: the limit notification is posted and traffic
        // is denied.
        service.recordUsage("org.example.maps", 20 * K);
        assertEquals(app.getString(R.string.notification_app_monthly_limit_title_1s, "Maps"), title(103 + "org.example.maps".hashCode()));
        assertEquals(Firewall.Verdict.SHOULD_DENY, decide(maps));
        // a travel limit above the travel usage leaves the monthly block in place
        service.getAppUsage("org.example.maps").setTravelLimit(500 * K);
        assertEquals(Firewall.Verdict.SHOULD_DENY, decide(maps));
        // Stops and destroys the VPN service this test started.
        stopVpn(vpn);
    }

    @Test
    public void theGlobalLimitBlocksEveryAppUntilTheNotificationIncreasesIt() throws Exception {
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        PackageNames maps = PackageNames.of(new String[]{"org.example.maps"});
        DataUsageService service = loaded();
        ServiceController<DinoVpnService> vpn = startVpn();
        // what the drawer's monthly limit spinner does
        app.getSharedPreferences("preferences", 0).edit().putLong("monthly_limit", 100 * K).commit();
        // limitReached is reset and loadLimits reads the new preference, in that order, before
        // checkLimits compares current usage against it.
        service.limitReached = false;
        service.loadLimits();
        service.checkLimits();

        // Without a per-app limit, the same 85 kB and 20 kB steps reach the global 100 kB limit,
        // whose notifications use fixed IDs.
        service.recordUsage("org.example.maps", 85 * K);
        assertEquals(app.getString(R.string.notification_global_monthly_warning_title), title(108));
        service.recordUsage("org.example.maps", 20 * K);
        assertEquals(app.getString(R.string.notification_global_monthly_limit_title), title(102));
        assertEquals(Firewall.Verdict.SHOULD_DENY, decide(maps));

        Notification limit = notification(102);
        // The saved intent of the notification's second action, opened in the handler activity,
        // raises the limit from 100 kB to 110 kB.
        Robolectric.buildActivity(NotificationHandlerActivity.class, shadowOf(limit.actions[1].actionIntent).getSavedIntent()).setup();
        assertEquals(110 * K, app.getSharedPreferences("preferences", 0).getLong("monthly_limit", 0));
        assertEquals(app.getString(R.string.toast_increased_limit_monthly_1s, "110 kB"), ShadowToast.getTextOfLatestToast());
        // After the increase no block remains and Maps has no rule, so the verdict is
        // NO_RULE_NO_PENDING_ENTRY.
        assertEquals(Firewall.Verdict.NO_RULE_NO_PENDING_ENTRY, decide(maps));
        // The limit notification is removed.
        assertEquals(null, title(102));

        // The notification body goes through the same handler, which opens the app list on its
        // usage view.
        Activity handler = Robolectric.buildActivity(NotificationHandlerActivity.class, shadowOf(limit.contentIntent).getSavedIntent()).setup().get();
        Intent usage = shadowOf(handler).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), usage.getComponent().getClassName());
        assertTrue(usage.getBooleanExtra("show_usage", false));
        stopVpn(vpn);
    }

    @Test
    public void notificationsShowTheRunningFirewallAppsOnMobileDataAndAFailure() throws Exception {
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        MainScreenTest.install("org.example.news", "News", 10102);
        MainScreenTest.install("org.example.mail", "Mail", 10103);
        // Recorded before the VPN starts, so the running notification's summary can show 3 kB.
        loaded().recordUsage("org.example.maps", 3 * K);
        ServiceController<DinoVpnService> vpn = startVpn();
        // Lets the running notification be posted.
        Start.settle();
        assertEquals(app.getString(R.string.notification_running_title), title(101));
        assertEquals(app.getString(R.string.data_summary_this_month_1s, "3 kB"), shadowOf(notification(101)).getBigContentText().toString());

        // the engine records the apps that open connections on mobile data
        RecentApps.record(AppInfo.lookup(app, 10101));
        // Recent apps list newest first, so News recorded after Maps gives news before maps.
        RecentApps.record(AppInfo.lookup(app, 10102));
        assertEquals("org.example.news, org.example.maps", shadowOf(notification(106)).getContentText().toString());
        // dismissing the notification starts the list anew
        MainScreenTest.deliver(shadowOf(notification(106).deleteIntent).getSavedIntent());
        RecentApps.record(AppInfo.lookup(app, 10103));
        assertEquals("org.example.mail", shadowOf(notification(106)).getContentText().toString());

        // A failure reported to the application posts its own notification.
        DinoApplication.getInstance().onVpnFailure(DinoVpnService.VpnError.PROXYMANAGER_DID_NOT_START, 0, null);
        assertEquals(app.getString(R.string.notification_failure_title), title(105));
        stopVpn(vpn);
    }

    @Test
    public void developerSettingsOfADebuggableBuildGenerateUsageAndSetTheTests() throws Exception {
        // a debuggable build
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // debuggableCache is a static on DinoApp; clearing it makes the flag be read again with
        // FLAG_DEBUGGABLE now set.
        Field debuggable = DinoApp.class.getDeclaredField("debuggableCache");
        debuggable.setAccessible(true);
        debuggable.set(null, null);
        Activity activity = Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        MainScreenTest.install("org.example.news", "News", 10102);
        loaded();

        // The developer menu item is checked with the drawer open on a debuggable build.
        SettingsDrawerTest.openDrawer((AppListActivity) activity);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_test_developer).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_test_developer);
        // Builds the activity the menu started from its intent so its buttons can be used.
        Activity developer = Robolectric.buildActivity(DeveloperSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        developer.findViewById(R.id.bt_generate_usage).performClick();
        String done = "Successfully created 640 random data usage entries";
        // Generation runs in the background; up to 50 settle rounds, about 50 seconds, wait for
        // its success toast.
        for (int i = 0; i < 50 && !ShadowToast.showedToast(done); i++) {
            Start.settle();
        }
        assertTrue(ShadowToast.showedToast(done));
        // Generated entries reach at least 31 days back, so that day has usage.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -31);
        assertTrue(DinoApp.getInstance().dataUsageStore.getDayTotal(monthAgo.getTime()) > 0);

        ((CheckBox) developer.findViewById(R.id.cb_travel_abroad_test)).setChecked(true);
        ((CheckBox) developer.findViewById(R.id.cb_travel_start_test)).setChecked(true);
        // Checking both boxes stores travel_start_test, which DinoApp.getTravelStart then returns.
        assertEquals(app.getSharedPreferences("preferences", 0).getLong("travel_start_test", -1), DinoApp.getTravelStart());
        ((EditText) developer.findViewById(R.id.et_user_tag)).setText("tester");
        // The tag takes effect on the button press.
        developer.findViewById(R.id.bt_user_tag).performClick();
        assertEquals("tester", DinoApp.getUserTag());
    }

    private Firewall.Verdict decide(PackageNames names) {
        return Firewall.getInstance(app).decide(Firewall.NetworkType.MOBILE, new byte[]{127, 0, 0, 1}, 80, names);
    }

    private Notification notification(int notificationId) {
        // Returns null when no notification with this ID is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
    }

    private String title(int notificationId) {
        // Yields null instead of failing when the notification is absent, as after it is
        // cancelled.
        return notification(notificationId) == null ? null : shadowOf(notification(notificationId)).getContentTitle().toString();
    }

    /**
     * Starts the VPN as the app does, the host delivering the start command to the service.
     */
    private ServiceController<DinoVpnService> startVpn() throws Exception {
        // PREPARED means no consent dialog is needed, so the app goes straight to queuing its
        // start command.
        assertEquals(DinoVpnService.StartResult.PREPARED, DinoVpnService.requestPermissionAndStart((ContextWrapper) app, true));
        // The queued intent carrying command 1 is taken from the host and delivered through create
        // and startCommand.
        ServiceController<DinoVpnService> vpn = Robolectric.buildService(DinoVpnService.class, startedService(1)).create().startCommand(0, 1);
        // Waits up to 5 s, polling every 20 ms, for the tunnel to come up on its own thread.
        long end = System.currentTimeMillis() + 5000;
        while (!TunnelManager.getInstance().isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(TunnelManager.getInstance().isRunning());
        return vpn;
    }

    private void stopVpn(ServiceController<DinoVpnService> vpn) throws Exception {
        // stopVpn queues a command 2 intent; delivering it to the running instance stops the
        // engine before the service is destroyed.
        DinoVpnService.stopVpn((ContextWrapper) app);
        vpn.get().onStartCommand(startedService(2), 0, 2);
        vpn.destroy();
    }

    private Intent startedService(int command) {
        Intent intent;
        // Pops started services in order, discarding those for other components or other commands,
        // until the wanted DinoVpnService command appears.
        do {
            intent = shadowOf((ContextWrapper) app).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(DinoVpnService.class.getName()) || intent.getIntExtra("cmd", 0) != command);
        return intent;
    }

    /**
     * The usage service once it has loaded its list.
     */
    static DataUsageService loaded() throws Exception {
        // The 5 s deadline is taken before settle, so the settle second counts against it.
        long end = System.currentTimeMillis() + 5000;
        Start.settle();
        // Waits both for a service instance to exist and for its load to finish.
        while (DataUsageService.getInstance() == null || DataUsageService.getInstance().refreshing) {
            if (System.currentTimeMillis() > end) {
                fail("usage not loaded");
            }
            Thread.sleep(20);
        }
        return DataUsageService.getInstance();
    }

    /**
     * The service's minute tick, which the Usage tab also asks for when it resumes: the app lists
     * are published, today's usage saved and the chart reloaded.
     */
    static void tick() throws Exception {
        EventBus2.getDefault().post(new Messages.CloseEvent());
        // 200 ms lets the tick's background work start before the looper is drained.
        Thread.sleep(200);
        Start.settle();
    }

    /**
     * Names and sizes of the Usage tab's rows.
     */
    static List<String> rows(Activity activity) {
        // Page 0 of the tabbed fragment is the Usage tab; its list's visible texts alternate name
        // and size.
        View usage = ((TabbedFragment) ((AppListActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(TabbedFragment.TAG)).pagerAdapter.findFragment(0).getView();
        return Start.visibleTexts(usage.findViewById(R.id.lv_apps), new ArrayList<String>());
    }

    /**
     * The chart's cumulative points.
     */
    static String chart(Activity activity) {
        XYPlot plot = (XYPlot) activity.findViewById(R.id.mySimpleXYPlot);
        List<Number> points = new ArrayList<>();
        // Points of all series are concatenated in series order, so with one series the list is
        // its y values day by day.
        for (XYSeries series : plot.getSeriesSet()) {
            for (int i = 0; i < series.size(); i++) {
                points.add(series.getY(i));
            }
        }
        return points.toString();
    }
}
