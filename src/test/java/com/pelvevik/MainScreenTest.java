/*
 * Launches the app through Start and drives the main screen with real views: the list of the
 * second tab, the per-app switches, menu items and package broadcasts. Results are checked through
 * the visible texts and through the content provider: priorities and groupPolicies read stored
 * rules, so those asserts check saved state rather than the screen. install and deliver copy how
 * the system announces a package: the package manager changes first, then the manifest's receivers
 * get the broadcast. Every step that posts work is followed by Start.settle before anything is
 * asserted.
 */
package com.pelvevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvevik.activities.AppListActivity;
import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.PackageInstallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.support.AppRecord;
import app.support.EventBus2;
import app.support.GroupRecord;
import app.support.KeyProvider;
import app.support.Messages;
import app.support.RoamingSettingsFragment;
import app.support.TabbedFragment;

/**
 * The main screen's jobs, each from the start command's launch: J1 start, J4 allow and block an
 * app, J5 block all and unblock all, J15 package added and removed.
 */
@RunWith(HostRunner.class)
public class MainScreenTest {

    /**
     * Static, yet the class is loaded again in each test's new sandbox, so this is the current
     * test's Application.
     */
    private static final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTabsSwitchAndDrawer() throws Exception {
        Activity activity = Start.launch();

        assertTrue(app instanceof DinoApp);
        assertTrue(activity instanceof AppListActivity);
        // visibleTexts fills the given list and returns it.
        List<String> texts = Start.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("Usage") && texts.contains("Apps"));
        assertTrue(activity.findViewById(R.id.tb_main_switch).isShown());
        RoamingSettingsFragment drawer = (RoamingSettingsFragment) ((AppListActivity) activity).getDrawerFragment();
        assertNotNull(drawer.drawerLayout);
        assertTrue(texts.contains(app.getString(R.string.mediaserver_name)));

        // The screen follows the bus: while the VPN syncs, the main switch is locked.
        EventBus2.getDefault().post(new Messages.SyncEvent(true));
        Start.settle();
        assertFalse(activity.findViewById(R.id.tb_main_switch).isEnabled());
    }

    @Test
    public void aClosedMainScreenLeavesTheBus() throws Exception {
        Start.launch();
        // A second main screen built on top of the launched one, so its adapter is a separate
        // instance that registers at setup.
        ActivityController<AppListActivity> screen = Robolectric.buildActivity(AppListActivity.class).setup();
        Start.settle();
        Object adapter = appList(screen.get()).getAdapter();
        assertTrue(EventBus2.getDefault().isRegistered(adapter));
        screen.pause().stop().destroy();
        // Destroying the screen must take its adapter off the bus.
        assertFalse(EventBus2.getDefault().isRegistered(adapter));
    }

    @Test
    public void mediaServerRegisteredAgainIsKeptOnce() throws Exception {
        Start.launch();
        // The media server is registered a second time; the loop below counts records with its
        // package name and expects one.
        AppRecord.register((DinoApp) app, AppInfo.getMediaServer(app));
        int mediaServers = 0;
        for (Iterator<AppRecord> records = AppRecord.iterateRecords(app); records.hasNext(); ) {
            mediaServers += records.next().pkg1Name.equals("nonpkg.mediaserver") ? 1 : 0;
        }
        assertEquals(1, mediaServers);
    }

    @Test
    public void secretKeyIsTheSameAfterARestart() throws Exception {
        byte[] key = KeyProvider.getSecretKey().getEncoded();
        Field cached = KeyProvider.class.getDeclaredField("cachedKey");
        cached.setAccessible(true);
        // With the cache cleared the key is read from storage, so equal bytes show it was stored
        // at the first call.
        cached.set(null, null); // as in a new process, the stored key is read
        assertArrayEquals(key, KeyProvider.getSecretKey().getEncoded());
    }

    @Test
    public void switchAllowsAndBlocksAfterConfirm() throws Exception {
        Activity activity = Start.launch();
        install("org.example.notes", "Notes", 10101);
        assertFalse(appSwitch(activity, "Notes").isChecked());

        appSwitch(activity, "Notes").setChecked(true);
        Start.settle();
        // One rule per network, in ascending network order; allowing writes 10 for each.
        assertEquals("10,10", priorities("org.example.notes"));

        appSwitch(activity, "Notes").setChecked(false);
        // Unchecking does not block at once: a confirmation dialog naming the app comes first, and
        // only its block button writes -10.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(((TextView) confirm.findViewById(R.id.tv_block_body)).getText().toString().contains("Notes"));
        confirm.findViewById(R.id.bt_block).performClick();
        Start.settle();
        assertEquals("-10,-10", priorities("org.example.notes"));
        assertFalse(appSwitch(activity, "Notes").isChecked());
    }

    @Test
    public void blockAllAndUnblockAllChangeEveryGroup() throws Exception {
        Activity activity = Start.launch();
        install("org.example.notes", "Notes", 10101);

        shadowOf(activity).clickMenuItem(R.id.action_block_all);
        Start.settle();
        // The set of distinct policy0 values: a single 2 means every group is denied.
        assertEquals("[2]", groupPolicies());
        // with every group blocked, "show unblocked" of the Apps tab leaves the list empty
        ((TabbedFragment) ((AppListActivity) activity).getSupportFragmentManager().findFragmentByTag(TabbedFragment.TAG)).pager.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_show_unblocked);
        Start.settle();
        assertEquals("[]", Start.visibleTexts(appList(activity), new ArrayList<String>()).toString());

        shadowOf(activity).clickMenuItem(R.id.action_unblock_all);
        Start.settle();
        assertEquals("[1]", groupPolicies());
    }

    @Test
    public void installingAndRemovingAPackageChangesTheList() throws Exception {
        Activity activity = Start.launch();
        assertFalse(appRows(activity).isEmpty());

        install("com.whatsapp", "WhatsApp", 10102);
        List<String> texts = Start.visibleTexts(appList(activity), new ArrayList<String>());
        // A known package shows under the Popular header as well as in the full list.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.popular)) && texts.contains("WhatsApp"));
        // it shows again under All apps, and a blank label there gets a blank index letter
        install("org.example.blank", "\u00a0", 10103);
        texts = Start.visibleTexts(appList(activity), new ArrayList<String>());
        // lastIndexOf picks the label's copy in the full list, so the text before it must be the
        // All apps header.
        assertEquals(texts.toString(), app.getString(R.string.all_apps), texts.get(texts.lastIndexOf("WhatsApp") - 1));
        // once it uses mobile data it shows under Active
        install("org.example.maps", "Maps", 10101);
        UsageTest.loaded().recordUsage("org.example.maps", 4 * 1024);
        Start.settle();
        texts = Start.visibleTexts(appList(activity), new ArrayList<String>());
        // The first text after the Active header must be the package that used data.
        assertEquals(texts.toString(), "Maps", texts.get(texts.indexOf(app.getString(R.string.active)) + 1));

        // The package manager loses the package first, then the removal broadcast goes out.
        shadowOf(app.getPackageManager()).deletePackage("com.whatsapp");
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")));
        assertFalse(Start.visibleTexts(appList(activity), new ArrayList<String>()).contains("WhatsApp"));
    }

    /**
     * Telegram shows twice (Popular and All apps). Its removal reaches the usage service before
     * the list, as on a device. The view left over from its Popular row then asks for no more
     * reloads, and the rows left show their usage.
     */
    @Test
    public void afterARemovalLoadsSettleAndRowsShowTheirUsage() throws Exception {
        Activity activity = Start.launch();
        install("is.reykjavik.bus", "Straeto", 10104);
        install("org.telegram.messenger", "Telegram", 10105);
        LoadCounter counter = new LoadCounter();
        EventBus2.getDefault().register(counter);
        shadowOf(app.getPackageManager()).deletePackage("org.telegram.messenger");
        // Only the package receiver gets the removal, called directly and without settle.
        new PackageInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.telegram.messenger")));
        // Waits up to 5000 ms, in 20 ms steps, for the first UsageLoaded event.
        for (long end = System.currentTimeMillis() + 5000; counter.loads == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        UsageTest.loaded();
        Start.settle();
        // The count is reset after one settle; a second settle then must produce no further loads.
        counter.loads = 0;
        Start.settle();
        EventBus2.getDefault().unregister(counter);
        assertEquals(0, counter.loads);
        // Only the header, the remaining installed app and the media server are left, each showing
        // 0 B.
        assertEquals("[All apps, Straeto, 0 B, Media server, 0 B]", Start.visibleTexts(appList(activity), new ArrayList<String>()).toString());
    }

    public static class LoadCounter {
        /**
         * Volatile because the wait loop reads it on the test thread while events may arrive on
         * another.
         */
        volatile int loads;

        public void onEvent(Messages.UsageLoaded event) {
            loads++;
        }
    }

    /**
     * Installs a package the way Android tells the app: the package manager has it, then the
     * package-added broadcast goes out.
     */
    static void install(String packageName, String label, int uid) throws Exception {
        // A minimal package: name, uid and a non-localized label that the list shows.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /**
     * Delivers a system broadcast to the manifest's receivers as Android does (Robolectric's own
     * delivery drops the data part of their filters).
     */
    static void deliver(Intent intent) throws Exception {
        // Matches on the whole intent, including its package: data, and creates each receiver anew
        // through its no-argument constructor, as a manifest receiver is.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        // One settle after all receivers ran, so their posted work ends before the caller asserts.
        Start.settle();
    }

    private static ListView appList(Activity activity) {
        TabbedFragment tabs = (TabbedFragment) ((AppListActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(TabbedFragment.TAG);
        // Only rows currently laid out as children of this list are reached by the callers.
        return (ListView) tabs.pagerAdapter.findFragment(1).getView().findViewById(R.id.lv_apps);
    }

    private static List<View> appRows(Activity activity) {
        ListView list = appList(activity);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header rows carry no app switch, so they are skipped.
            if (list.getChildAt(i).findViewById(R.id.sw_app) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static Switch appSwitch(Activity activity, String label) {
        for (View row : appRows(activity)) {
            if (((TextView) row.findViewById(R.id.tv_app)).getText().toString().equals(label)) {
                return (Switch) row.findViewById(R.id.sw_app);
            }
        }
        // Fails the test with the label, rather than returning null.
        throw new AssertionError("no row " + label);
    }

    static String priorities(String packageName) {
        // Sorted by network so the joined values have a stable order.
        Cursor rules = app.getContentResolver().query(Uri.parse("content://" + app.getString(R.string.provider_authority) + "/filter"),
                new String[]{"priority"}, "pkgName = ?", new String[]{packageName}, "network");
        StringBuilder out = new StringBuilder();
        while (rules.moveToNext()) {
            // Values are joined with commas, so a package with no rules gives an empty string.
            out.append(out.length() > 0 ? "," : "").append(rules.getInt(0));
        }
        rules.close();
        return out.toString();
    }

    /**
     * The distinct network-0 policies of the groups (1 allow, 2 deny).
     */
    private String groupPolicies() {
        // A TreeSet keeps each value once, in order, so toString gives forms like "[1]" or "[1,
        // 2]".
        Cursor groups = app.getContentResolver().query(GroupRecord.CONTENT_URI, null, null, null, null);
        Set<Integer> policies = new TreeSet<>();
        while (groups.moveToNext()) {
            policies.add(groups.getInt(groups.getColumnIndexOrThrow("policy0")));
        }
        groups.close();
        return policies.toString();
    }
}
