/*
 * Exercises the settings drawer of the main list screen. openDrawer slides the drawer open by
 * drawing frames. The tests then change switches, spinners and a text field in the drawer's view.
 * They check the result in the shared preferences, the usage service, the usage content provider
 * and the VPN commands from ProtectionTest.vpnCommands. Each spinner change and dialog answer is
 * followed by Start.settle so its listeners finish before the assertions run. The last test
 * follows the About and Help buttons to the screens they start and reads their visible texts.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvevik.activities.AboutActivity;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.HelpActivity;
import com.pixplicity.dinolib.app.DataUsageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.support.ByteFormatter;
import app.support.RoamingSettingsFragment;
import app.support.UsageContract;

/**
 * J8 the settings drawer and J20 About and Help, from the start command's launch.
 */
@RunWith(HostRunner.class)
public class SettingsDrawerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Test
    public void drawerSettingsChangeWhatTheAppUses() throws Exception {
        ProtectionTest.device(true, false);
        ShadowVpnService.setPrepareResult(null);
        // The first three digits of this operator string, 310, are the mcc the tariff query below
        // looks up.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        AppListActivity activity = (AppListActivity) Start.launch();
        RoamingSettingsFragment drawer = openDrawer(activity);
        View view = drawer.getView();

        // The status follows the main switch; the abroad switch stops protection abroad.
        assertEquals(app.getString(R.string.state_disabled_user_short), text(view, R.id.tv_text_roaming));
        ((Switch) activity.findViewById(R.id.tb_main_switch)).setChecked(true);
        Start.settle();
        assertEquals(app.getString(R.string.state_enabled_abroad_short), text(view, R.id.tv_text_roaming));
        // Tapping the status icon shows the long text of the same state in a dialog.
        view.findViewById(R.id.ib_icon_roaming).performClick();
        assertEquals(app.getString(R.string.state_enabled_abroad_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Called only to drain earlier service intents, so the next check sees the stop alone.
        ProtectionTest.vpnCommands();
        view.findViewById(R.id.sw_switch_roaming_auto).performClick();
        Start.settle();
        assertFalse(prefs.getBoolean("enabled_abroad", true));
        // Turning the abroad switch off while protected abroad sends exactly one stop command (2).
        assertEquals(Arrays.asList(2), ProtectionTest.vpnCommands());
        assertEquals("v1.0(1)", text(view, R.id.tv_version));
        assertTrue(view.findViewById(R.id.bt_upgrade).isShown());

        // The billing cycle starts on the 15th: the usage period follows.
        select((Spinner) view.findViewById(R.id.sp_spinner_billing_start), 14);
        assertEquals(14, prefs.getInt("period_start", 0));
        Calendar periodStart = Calendar.getInstance();
        periodStart.setTime(DataUsageService.getPeriodStart());
        assertEquals(15, periodStart.get(Calendar.DAY_OF_MONTH));

        // A monthly limit of 1 MB reaches the usage service.
        select((Spinner) view.findViewById(R.id.sp_limit_monthly), 3);
        assertEquals(1L << 20, prefs.getLong("monthly_limit", -1));
        // The usage service picks the limit up asynchronously, so it is polled for up to about 5
        // s.
        for (int i = 0; i < 100 && DataUsageService.getInstance().monthlyLimit != 1L << 20; i++) {
            Thread.sleep(50);
        }
        assertEquals(1L << 20, DataUsageService.getInstance().monthlyLimit);

        // The tariff of this country is kept and shown.
        EditText cost = (EditText) view.findViewById(R.id.et_cost);
        cost.setText("2.5");
        // The keyboard's done action commits the entered value.
        cost.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The usage provider is queried directly; the row for mcc 310 must hold 2.5 in its tariff
        // column.
        try (Cursor tariff = app.getContentResolver().query(UsageContract.CONTENT_URI, new String[]{"tariff"}, "mcc = ?", new String[]{"310"}, null)) {
            assertTrue(tariff.moveToFirst());
            assertEquals(2.5, tariff.getDouble(0), 0);
        }
        // After saving, the field shows the value reformatted by the currency formatter.
        assertEquals(ByteFormatter.currencyFormat().format(2.5), cost.getText().toString());
        assertTrue(view.findViewById(R.id.sp_spinner_cost_tot).isEnabled());
    }

    @Test
    public void customLimitsOutsideThePresetsStayCustom() throws Exception {
        RoamingSettingsFragment drawer = openDrawer((AppListActivity) Start.launch());
        // Unit 1 turns 8192 into 8192 << 20 bytes, 8 GB; unit 0 turns 256 into 256 << 10 bytes,
        // 256 kB. So unit index 0 is kilobytes and 1 is megabytes.
        customLimit((Spinner) drawer.getView().findViewById(R.id.sp_limit_monthly), "8192", 1);
        customLimit((Spinner) drawer.getView().findViewById(R.id.sp_limit_travel), "256", 0);
        assertEquals(8192L << 20, prefs.getLong("monthly_limit", -1));
        assertEquals(256L << 10, prefs.getLong("travel_limit", -1));

        // Opened again, both show as custom, with their sizes.
        drawer = openDrawer(Robolectric.buildActivity(AppListActivity.class).setup().get());
        assertEquals(1, ((Spinner) drawer.getView().findViewById(R.id.sp_limit_monthly)).getSelectedItemPosition());
        assertEquals("Custom (8 GB)", ((Spinner) drawer.getView().findViewById(R.id.sp_limit_monthly)).getSelectedItem());
        assertEquals(1, ((Spinner) drawer.getView().findViewById(R.id.sp_limit_travel)).getSelectedItemPosition());
        assertEquals("Custom (256 kB)", ((Spinner) drawer.getView().findViewById(R.id.sp_limit_travel)).getSelectedItem());
    }

    @Test
    public void aboutAndHelpOpenFromTheDrawer() throws Exception {
        View drawer = openDrawer((AppListActivity) Start.launch()).getView();
        drawer.findViewById(R.id.bt_about).performClick();
        // Each button starts its screen; screen builds it and checks that its texts include the
        // app name and version followed by the body text.
        assertTrue(screen(AboutActivity.class).contains("Roaming Firewall 1.0\n\n" + app.getString(R.string.about_text)));
        drawer.findViewById(R.id.bt_help).performClick();
        assertTrue(screen(HelpActivity.class).contains("Roaming Firewall 1.0\n\n" + app.getString(R.string.help_text)));
    }

    static RoamingSettingsFragment openDrawer(AppListActivity activity) throws Exception {
        RoamingSettingsFragment drawer = (RoamingSettingsFragment) activity.getDrawerFragment();
        drawer.drawerLayout.openDrawer(drawer.drawerContainer);
        // The drawer slides in as the screen is drawn, frame by frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty frames of 50 ms give the slide one second of main-looper time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.drawerLayout.getRootView().draw(canvas);
        }
        Start.settle();
        assertTrue(drawer.drawerLayout.isDrawerOpen(drawer.drawerContainer));
        return drawer;
    }

    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        Start.settle();
    }

    private static void customLimit(Spinner spinner, String value, int unit) throws Exception {
        // Position 1 is the custom entry; selecting it opens the value dialog filled in below.
        select(spinner, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_value)).setText(value);
        ((Spinner) dialog.findViewById(R.id.sp_unit)).setSelection(unit);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the screen started last, of this class. */
    private List<String> screen(Class<? extends Activity> screen) throws Exception {
        // Takes the next started activity and fails if it belongs to another class.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Start.settle();
        return Start.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }
}
