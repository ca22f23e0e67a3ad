/*
 * Launches the app through Start and drives the app list and AppDetailActivity, checking what the
 * user sees and what is stored. tap finds a row by its label in one tab of the list, and
 * startedDetail picks the detail intent out of the started activities. openDetail chains launch,
 * install, tap and the detail's setup, keeping the intent in startedIntent so a test can open the
 * same detail again. Start.settle runs after each action so queued work finishes before checks.
 * Switch and limit changes are read back through MainScreenTest.priorities and the provider query
 * in limits.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;
import com.pixplicity.dinolib.app.DinoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.support.AppDetailFragment;
import app.support.TabbedFragment;

/**
 * J7 app detail, from the start command's launch: a tap on an app opens its detail (or shows it
 * beside the list in two panes), the allow switch, the limit spinners with the custom-limit
 * dialog, and the usage chart with its touch marker.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDetailTest {

    /**
     * Cast to DinoApp in the block-cancel test to read pendingCount.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapOnAnAppOpensItsDetailWithUsageAndChart() throws Exception {
        Activity list = Start.launch();
        // 3 << 20 is 3,145,728 bytes, which the detail must show as "3 MB".
        DinoApplication.getInstance().dataUsageStore.addUsage("org.example.notes", 3 << 20, new Date(), false);
        MainScreenTest.install("org.example.notes", "Notes", 10101);

        tap(list, 0, "Notes");
        Intent fromUsage = startedDetail(list);
        // The intent names the app by its label under leader and its package under packages.
        assertEquals("Notes", fromUsage.getStringExtra("leader"));
        assertEquals("org.example.notes", fromUsage.getStringExtra("packages"));
        tap(list, 1, "Notes");
        // Opening the same app from tab 1 must give exactly the same extras as from tab 0.
        assertEquals(fromUsage.getExtras().toString(), startedDetail(list).getExtras().toString());

        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, fromUsage).setup().get();
        Start.settle();
        List<String> texts = Start.visibleTexts(detail.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("Notes") && texts.contains("3 MB"));
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_app_icon)).getDrawable());

        // The chart holds the day's usage; a touch on its last day marks that day.
        XYPlot plot = (XYPlot) detail.findViewById(R.id.mySimpleXYPlot);
        assertTrue(plot.isShown());
        // The plot is drawn once into an off-screen bitmap so its grid rectangle has real bounds
        // before the touch is placed.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF grid = plot.getGraphWidget().getGridRect();
        long now = SystemClock.uptimeMillis();
        // A press one pixel inside the grid's right edge lands on the last day, today.
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, grid.right - 1, grid.centerY(), 0));
        // The markers are read by reflection because getXValueMarkers is not public.
        Method markers = XYPlot.class.getDeclaredMethod("getXValueMarkers");
        markers.setAccessible(true);
        XValueMarker marker = (XValueMarker) ((List<?>) markers.invoke(plot)).get(0);
        // The marker pairs the day in the default date format with that day's usage, here "3 MB".
        assertEquals(DateFormat.getDateInstance().format(new Date()) + ": 3 MB", marker.getText());
    }

    /**
     * The sw600dp qualifier selects the wide layout in which list and detail share one screen.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void inTwoPanesTheDetailShowsBesideTheList() throws Exception {
        Activity list = Start.launch();
        MainScreenTest.install("org.example.notes", "Notes", 10101);

        tap(list, 1, "Notes");
        Start.settle();
        Intent started;
        // Every started activity is checked, and none may be the detail activity.
        while ((started = shadowOf(list).getNextStartedActivity()) != null) {
            assertFalse(started.toString(), started.getComponent().getClassName().equals(AppDetailActivity.class.getName()));
        }
        AppDetailFragment detail = (AppDetailFragment) ((AppListActivity) list).getSupportFragmentManager()
                .findFragmentById(R.id.app_detail_container);
        assertTrue(detail.getView().isShown());
        assertEquals("Notes", ((TextView) detail.getView().findViewById(R.id.tv_ap_name)).getText().toString());
    }

    @Test
    public void aNewIntentShowsItsAppWhenItsOwnDetailResumes() throws Exception {
        openDetail();
        MainScreenTest.install("org.example.maps", "Maps", 10102);
        ActivityController<AppDetailActivity> first = Robolectric.buildActivity(AppDetailActivity.class, startedIntent).setup();
        // The paused detail receives a new intent for Maps; another detail then opens and resumes
        // before this one returns.
        first.pause().newIntent(new Intent(startedIntent).putExtra("leader", "Maps").putExtra("packages", "org.example.maps"));
        // another detail resumes in between
        openDetail(startedIntent);
        // On resume the first detail must show the app from its newest intent, not the one it
        // opened with.
        first.resume();
        Start.settle();
        assertTrue(Start.visibleTexts(first.get().getWindow().getDecorView(), new ArrayList<String>()).contains("Maps"));
    }

    @Test
    public void switchAllowsAndBlocksTheApp() throws Exception {
        Activity detail = openDetail();
        Switch access = (Switch) detail.findViewById(R.id.sw_give_access);
        // An app freshly installed without a rule starts with access off.
        assertFalse(access.isChecked());

        access.setChecked(true);
        Start.settle();
        // Allowing stores 10 in both priority fields. Blocking needs confirmation in a dialog and
        // then stores -10 in both.
        assertEquals("10,10", MainScreenTest.priorities("org.example.notes"));

        access.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_block).performClick();
        Start.settle();
        assertEquals("-10,-10", MainScreenTest.priorities("org.example.notes"));
    }

    @Test
    public void cancellingTheBlockKeepsTheAppAllowedAndCountsItOnce() throws Exception {
        Activity detail = openDetail();
        Switch access = (Switch) detail.findViewById(R.id.sw_give_access);
        access.setChecked(true);
        Start.settle();
        // Taken after allowing; cancelling the block must leave it unchanged.
        int pending = ((DinoApp) app).pendingCount;

        access.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        Start.settle();
        // Cancelling the dialog leaves the switch checked and the stored priorities as allowed.
        assertTrue(access.isChecked());
        assertEquals("10,10", MainScreenTest.priorities("org.example.notes"));
        assertEquals(pending, ((DinoApp) app).pendingCount);
    }

    @Test
    public void limitChosenIsStoredAndShownAgain() throws Exception {
        Activity detail = openDetail();
        unlockLimits(detail);
        ((Spinner) detail.findViewById(R.id.sp_limit_monthly)).setSelection(3);
        Start.settle();
        // Position 3 of the monthly spinner stores 1,048,576 bytes (1 MB), and the untouched
        // travel limit stays -1.
        assertEquals("1048576,-1", limits("org.example.notes"));

        Activity again = openDetail(startedIntent);
        // A second detail for the same app must read the stored limit back into the spinner.
        assertEquals("1 MB", ((Spinner) again.findViewById(R.id.sp_limit_monthly)).getSelectedItem());
    }

    /**
     * A custom limit is typed in kB and stored in bytes; 256 kB, a power of two below the
     * smallest preset step, shows again as the custom value.
     */
    @Test
    public void customLimitInKilobytesIsStoredInBytesAndShownAsCustom() throws Exception {
        Activity detail = openDetail();
        unlockLimits(detail);
        ((Spinner) detail.findViewById(R.id.sp_limit_period)).setSelection(1);
        Start.settle();
        // Choosing position 1 of the travel spinner opens the custom-limit dialog instead of
        // storing a preset.
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.et_value)).setText("256");
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // 256 kB is stored as 256 × 1024 = 262,144 bytes, and the monthly limit stays -1.
        assertEquals("-1,262144", limits("org.example.notes"));

        Spinner travel = (Spinner) openDetail(startedIntent).findViewById(R.id.sp_limit_period);
        // When reopened, the spinner sits at position 1, and its text names the custom value.
        assertEquals(1, travel.getSelectedItemPosition());
        assertEquals("Custom (256 kB)", travel.getSelectedItem());
    }

    /** The banner's unlock starts the demo, which gives access to the limits. */
    private static void unlockLimits(Activity detail) throws InterruptedException {
        // The limit spinners are used only after the demo is unlocked through the banner's dialog.
        detail.findViewById(R.id.bt_demo_upgrade).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_unlock).performClick();
        Start.settle();
    }

    /**
     * Set by openDetail() so later calls can reopen the same detail.
     */
    private Intent startedIntent;

    /** Launches the app, installs Notes and opens its detail from the Apps tab. */
    private Activity openDetail() throws Exception {
        Activity list = Start.launch();
        MainScreenTest.install("org.example.notes", "Notes", 10101);
        tap(list, 1, "Notes");
        startedIntent = startedDetail(list);
        return openDetail(startedIntent);
    }

    private static Activity openDetail(Intent intent) throws InterruptedException {
        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        Start.settle();
        return detail;
    }

    /** Taps the row of the label in the tab at index. */
    static void tap(Activity list, int tab, String label) {
        TabbedFragment tabs = (TabbedFragment) ((AppListActivity) list).getSupportFragmentManager().findFragmentByTag(TabbedFragment.TAG);
        // The tab's fragment comes from the pager adapter; only rows already laid out as children
        // are searched.
        ListView apps = (ListView) tabs.pagerAdapter.findFragment(tab).getView().findViewById(R.id.lv_apps);
        for (int i = 0; i < apps.getChildCount(); i++) {
            TextView name = (TextView) apps.getChildAt(i).findViewById(R.id.tv_app);
            if (name != null && name.getText().toString().equals(label)) {
                // Clicks the matching row, passing the adapter's id for that position.
                apps.performItemClick(apps.getChildAt(i), i, apps.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static Intent startedDetail(Activity list) {
        Intent intent;
        // Consumes started activities up to the first detail intent, discarding the others; if
        // none matches, the queue is left empty.
        while ((intent = shadowOf(list).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(AppDetailActivity.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no detail started");
    }

    /** The stored monthly and travel limits of the package. */
    private String limits(String packageName) {
        // The projection joins both limit columns with the SQL || operator, so a single
        // "monthly,period" string comes back for the row whose packet column matches the package.
        Cursor row = app.getContentResolver().query(Uri.parse("content://" + app.getString(R.string.provider_authority) + "/apps"),
                new String[]{"transfer_limit_monthly || ',' || transfer_limit_period"}, "packet = ?", new String[]{packageName}, null);
        row.moveToFirst();
        String limits = row.getString(0);
        // The cursor is closed before the value is returned.
        row.close();
        return limits;
    }
}
