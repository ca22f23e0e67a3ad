package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;
import com.pixplicity.dinolib.app.DataUsageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.support.DataUsageStore;
import app.support.EventBus2;
import app.support.Messages;
import app.support.TabbedFragment;

/**
 * The usage jobs from the start command's launch: J11 accounting, J6 the Usage tab, J9 clear
 * stats, J12 limits, J14 notifications, J19 developer settings.
 */
@RunWith(HostRunner.class)
public class UsageTest {

    private static final long K = 1024;

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void usageOfTwoAppsShowsPerPeriodInTheUsageTabAndSurvivesARestart() throws Exception {
        // The billing period began yesterday; an earlier day and an earlier trip are stored.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        app.getSharedPreferences("preferences", 0).edit().putInt("period_start", yesterday.get(Calendar.DAY_OF_MONTH) - 1).commit();
        Calendar earlier = (Calendar) yesterday.clone();
        earlier.add(Calendar.DAY_OF_MONTH, -2);
        DataUsageStore store = DinoApp.getInstance().appComponent;
        store.addUsage("org.example.maps", 5 * K, earlier.getTime(), false);
        store.addUsage("org.example.maps", 7 * K, yesterday.getTime(), true);
        store.addUsage("org.example.news", 2 * K, yesterday.getTime(), false);
        // Abroad now: the travel period starts with the launch.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

        Activity activity = Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        MainScreenTest.install("org.example.news", "News", 10102);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);
        service.recordUsage("org.example.news", 1 * K);
        tick();

        assertEquals(13 * K, service.monthlyUsage);
        assertEquals(4 * K, service.travelUsage);
        // While travelling the tab shows the travel period first.
        assertEquals("[Maps, 3 kB, News, 1 kB]", rows(activity).toString());
        assertEquals("[0, 4096]", chart(activity));
        ((Spinner) activity.findViewById(R.id.sp_monthly_travel)).setSelection(0);
        Start.settle();
        assertEquals("[Maps, 10 kB, News, 3 kB]", rows(activity).toString());
        assertEquals("[9216, 13312]", chart(activity));

        ListView list = (ListView) activity.findViewById(R.id.lv_apps);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("org.example.maps", detail.getStringExtra("packages"));

        // A restart reads the same totals back from the daily log.
        service.onDestroy();
        DataUsageService restarted = Robolectric.buildService(DataUsageService.class).create().get();
        restarted = loaded();
        assertEquals(13 * K, restarted.monthlyUsage);
        assertEquals(4 * K, restarted.travelUsage);
        assertEquals(3 * K, restarted.getAppUsage("org.example.maps").totalBytes);
    }

    @Test
    public void startingATripKeepsTodaysUsageAtHome() throws Exception {
        Start.launch();
        MainScreenTest.install("org.example.maps", "Maps", 10101);
        DataUsageService service = loaded();
        service.recordUsage("org.example.maps", 3 * K);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        MainScreenTest.deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        service = loaded();
        service.recordUsage("org.example.maps", 1 * K);
        tick();

        assertEquals(4 * K, service.monthlyUsage);
        assertEquals(1 * K, service.travelUsage);
        assertEquals(1 * K, service.getAppUsage("org.example.maps").totalBytes);
    }

    /**
     * The usage service once it has loaded its list.
     */
    static DataUsageService loaded() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Start.settle();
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
        Thread.sleep(200);
        Start.settle();
    }

    /**
     * Names and sizes of the Usage tab's rows.
     */
    static List<String> rows(Activity activity) {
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
        for (XYSeries series : plot.getSeriesSet()) {
            for (int i = 0; i < series.size(); i++) {
                points.add(series.getY(i));
            }
        }
        return points.toString();
    }
}
