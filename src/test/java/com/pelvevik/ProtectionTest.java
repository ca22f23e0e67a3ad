/*
 * Drives the main switch, the VPN permission flow and roaming detection under Robolectric. Each
 * test sets up the emulated telephony, connectivity and global settings with device, then launches
 * the start screen. It then flips switches or sends broadcasts, and runs Start.settle so queued
 * work finishes before asserting. Services are not run by themselves, so the checks read started
 * service intents through vpnCommands and startedService, and started activities through started.
 * All three drain the application shadow's queues, so each call sees only what was started since
 * the last drain.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import com.pelvevik.activities.DataRoamingDisabledDialogActivity;
import com.pelvevik.activities.VpnInterfaceDialogActivity;
import com.pelvevik.activities.VpnInterfaceRejectedDialogActivity;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver.ConnectionState;
import com.pixplicity.dinolib.app.DinoVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.support.TunnelManager;
import device.ShadowProcFileReader;
import device.ShadowTunnelVpnService;
import device.ShadowVpnBuilder;

/**
 * J3 main switch and J13 roaming detection, from the start command's launch, on the host's
 * telephony, connectivity and settings. The host delivers no command to the VPN service by
 * itself: a start is seen as the started service intent (cmd 1 start, 2 stop).
 */
@RunWith(HostRunner.class)
public class ProtectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app reads and writes, so the assertions see the flags it sets,
     * such as enabled, travel_start and data_roaming_do_not_ask.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    /**
     * Wi-Fi info registered by device; network changes its status in place, so only a test that
     * stores device's result here may call network.
     */
    private NetworkInfo wifi;

    @Test
    public void mainSwitchStartsProtectionAbroadAndStopsIt() throws Exception {
        device(true, false);
        // A null prepare result makes the VPN permission count as already granted, so switching on
        // goes straight to a start command with no asking screen.
        ShadowVpnService.setPrepareResult(null);
        Switch mainSwitch = Start.launch().findViewById(R.id.tb_main_switch);
        // Launching alone sends no command; this call also drains any service intents queued
        // before the switch is touched.
        assertEquals(Collections.emptyList(), vpnCommands());

        mainSwitch.setChecked(true);
        Start.settle();
        assertTrue(prefs.getBoolean("enabled", false));
        // Roaming on mobile data, enabling starts protection at once: exactly one start command
        // (1).
        assertEquals(Arrays.asList(1), vpnCommands());

        // Switching off with mobile data on asks whether to turn it off too: no.
        mainSwitch.setChecked(false);
        Start.settle();
        // The negative answer keeps mobile data on, so only the stop command (2) follows.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Start.settle();
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals(Arrays.asList(2), vpnCommands());
    }

    @Test
    public void roamingDetectionFollowsTheNetwork() throws Exception {
        // The returned Wi-Fi info is kept so network can change its status later.
        wifi = device(false, true);
        ShadowVpnService.setPrepareResult(null);
        ((Switch) Start.launch().findViewById(R.id.tb_main_switch)).setChecked(true);
        Start.settle();
        // At home on Wi-Fi protection stays off.
        assertEquals(ConnectionState.HOME_WIFI_CONNECTED, ConnectivityStateChangeReceiver.getCurrentState());
        assertFalse(prefs.contains("travel_start"));
        assertEquals(Collections.emptyList(), vpnCommands());

        // Abroad on mobile data: the trip starts and so does the VPN.
        network(true, false, false);
        assertEquals(ConnectionState.ABROAD_WIFI_DISABLED, ConnectivityStateChangeReceiver.getCurrentState());
        // A trip is marked by a positive travel_start value; its absence below marks being back
        // home.
        assertTrue(prefs.getLong("travel_start", 0) > 0);
        assertEquals(Arrays.asList(1), vpnCommands());

        // While protected, the state is checked every 60 s: in airplane mode abroad there is no
        // connection, the VPN stops and so do the checks.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm scheduled, so its operation can be fired by hand
        // to stand for the periodic check.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(60000L, check.interval);
        // Airplane mode is set without any broadcast, so only the fired alarm makes the app look
        // at the state again.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        check.operation.send();
        Start.settle();
        assertEquals(ConnectionState.ABROAD_NO_CONNECTION, ConnectivityStateChangeReceiver.getCurrentState());
        assertEquals(Arrays.asList(2), vpnCommands());
        // No alarm left shows that the repeating check was cancelled together with the VPN.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Home again, still in airplane mode with Wi-Fi on: no connection at home; the trip ends.
        network(false, true, true);
        assertEquals(ConnectionState.HOME_NO_CONNECTION, ConnectivityStateChangeReceiver.getCurrentState());
        assertFalse(prefs.contains("travel_start"));
        // The application-wide state agrees with the receiver's state.
        assertEquals(DinoApp.ConnectionState.DISABLED_NO_CONNECTION, ((DinoApp) app).getConnectionState());
    }

    @Test
    public void refusedPermissionOffersRetryAndCancel() throws Exception {
        // No prepare result is set here; the steps below expect the asking screen to be started
        // after switching on.
        device(true, false);
        Switch mainSwitch = Start.launch().findViewById(R.id.tb_main_switch);
        mainSwitch.setChecked(true);
        Start.settle();

        // Refused: the second dialog offers a retry, which asks again; granted, the VPN starts.
        answerPermission(Activity.RESULT_CANCELED);
        // Retry starts a new asking screen, which the next answerPermission picks up and grants.
        closeRefusalWith(DialogInterface.BUTTON_POSITIVE);
        answerPermission(Activity.RESULT_OK);
        assertTrue(vpnCommands().contains(1));

        // Off, and on again: asked again; refused and cancelled, protection is switched off.
        mainSwitch.setChecked(false);
        Start.settle();
        // Declines turning off mobile data, as in the first test, before switching on again.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        mainSwitch.setChecked(true);
        Start.settle();
        answerPermission(Activity.RESULT_CANCELED);
        closeRefusalWith(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("enabled", true));
        // After cancel, no asking screen was started again, and the service's pending and dialog
        // flags are both clear.
        assertNull(started(VpnInterfaceDialogActivity.class));
        assertFalse(DinoVpnService.isStartPending() || DinoVpnService.isDialogShowing());
    }

    @Test
    public void permissionCanBeAskedAgainWhateverEndedTheLastRequest() throws Exception {
        // Launched only so the app is set up; no switch is touched in this test.
        Start.launch();
        // Without asking, nothing stays pending.
        assertEquals(DinoVpnService.StartResult.RUNNING, DinoVpnService.requestPermissionAndStart(app, false));
        assertFalse(DinoVpnService.isStartPending());

        // The asking screen goes away without an answer; the next one asks again.
        ActivityController<VpnInterfaceDialogActivity> asking = Robolectric.buildActivity(VpnInterfaceDialogActivity.class).setup();
        Start.settle();
        assertEquals(10017, shadowOf(asking.get()).getNextStartedActivityForResult().requestCode);
        // Destroyed without any result, as when the screen goes away unanswered.
        asking.pause().stop().destroy();
        asking = Robolectric.buildActivity(VpnInterfaceDialogActivity.class).setup();
        Start.settle();
        // A second asking screen starts the request again, so the unanswered first one left
        // nothing blocking it.
        assertEquals(10017, shadowOf(asking.get()).getNextStartedActivityForResult().requestCode);

        // A refusal handled anywhere leaves nothing pending.
        assertFalse(DinoVpnService.handleActivityResult(app, 10017, Activity.RESULT_CANCELED));
        assertFalse(DinoVpnService.isStartPending());
    }

    @Test
    @Config(shadows = {ShadowVpnBuilder.class, ShadowTunnelVpnService.class, ShadowProcFileReader.class})
    public void roamingDialogOffersSettingsAndDontAsk() throws Exception {
        device(true, false);
        // Data roaming is turned off after device switched it on, so the running VPN abroad meets
        // roaming off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
        Switch mainSwitch = Start.launch().findViewById(R.id.tb_main_switch);
        mainSwitch.setChecked(true);
        Start.settle();
        // The start intent produced by the switch is reused to create the service and deliver the
        // command with flags 0 and start id 1.
        Intent start = startedService(1);
        ServiceController<DinoVpnService> vpn = Robolectric.buildService(DinoVpnService.class, start).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms, about 5 s, for the tunnel to report running; the test
        // goes on even if it never does.
        for (int i = 0; i < 100 && !TunnelManager.getInstance().isRunning(); i++) {
            Thread.sleep(50);
        }
        try {
            // Running abroad with data roaming off: the next check offers the settings.
            app.sendBroadcast(new Intent("com.pelvevik.intent.action.SW_CHANGE"));
            Start.settle();
            AlertDialog dialog = roamingDialog();
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
            // Cleared so later lookups see only activities started after the settings screen.
            shadowOf(app).clearNextStartedActivities();

            // Off and on again it asks again, until "don't ask again".
            mainSwitch.setChecked(false);
            Start.settle();
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            mainSwitch.setChecked(true);
            Start.settle();
            click(roamingDialog(), DialogInterface.BUTTON_NEUTRAL);
            // The neutral button is "don't ask again", stored as a preference flag.
            assertTrue(prefs.getBoolean("data_roaming_do_not_ask", false));
            mainSwitch.setChecked(false);
            Start.settle();
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            mainSwitch.setChecked(true);
            Start.settle();
            // With the flag set, switching on again starts no roaming dialog screen.
            assertNull(started(DataRoamingDisabledDialogActivity.class));
        } finally {
            // Stops the VPN and waits up to about 5 s for the tunnel to stop before destroying the
            // service, so it is not left running for later tests.
            DinoVpnService.stopVpn(app);
            // The stop command queued by stopVpn is delivered by hand, since the host does not
            // pass commands to the service itself.
            vpn.get().onStartCommand(startedService(2), 0, 2);
            for (int i = 0; i < 100 && TunnelManager.getInstance().isRunning(); i++) {
                Thread.sleep(50);
            }
            vpn.destroy();
        }
    }

    /** A dialog's button is pressed; its handler runs on the main looper. */
    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Start.settle();
    }

    private AlertDialog roamingDialog() {
        // Builds the dialog activity from the intent the app started, then returns the latest
        // dialog, the one its setup showed.
        Intent intent = started(DataRoamingDisabledDialogActivity.class);
        Robolectric.buildActivity(DataRoamingDisabledDialogActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The app asks for the VPN permission (VpnInterfaceDialogActivity, request 10017); the user
     * answers.
     */
    private void answerPermission(int resultCode) throws Exception {
        Intent intent = started(VpnInterfaceDialogActivity.class);
        ActivityController<VpnInterfaceDialogActivity> asking = Robolectric.buildActivity(VpnInterfaceDialogActivity.class, intent).setup();
        Start.settle();
        // The asking screen started the prepare intent for a result; that same intent is answered
        // with the chosen code.
        Intent prepare = shadowOf(asking.get()).getNextStartedActivityForResult().intent;
        shadowOf(asking.get()).receiveResult(prepare, resultCode, null);
        // Destroyed after answering and then settled, so any screen the answer starts is queued
        // before the next step.
        asking.pause().stop().destroy();
        Start.settle();
    }

    /** The refusal dialog is answered (retry or cancel) and closes. */
    private void closeRefusalWith(int button) throws Exception {
        // The refusal screen must have been started by the refusal just answered.
        Intent intent = started(VpnInterfaceRejectedDialogActivity.class);
        ActivityController<VpnInterfaceRejectedDialogActivity> refused = Robolectric.buildActivity(VpnInterfaceRejectedDialogActivity.class, intent).setup();
        // While it is up, a network change asks for nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
        // The broadcast while the refusal is up must not start a second asking screen.
        assertNull(started(VpnInterfaceDialogActivity.class));
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
        // Either answer, retry or cancel, finishes the refusal activity.
        assertTrue(refused.get().isFinishing());
        refused.pause().stop().destroy();
        Start.settle();
    }

    /**
     * The host's device: roaming or not, on Wi-Fi or mobile data (mobile data on), data roaming
     * on.
     */
    static NetworkInfo device(boolean roaming, boolean onWifi) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setIsNetworkRoaming(roaming);
        shadowOf(telephony).setDataEnabled(true);
        // The same manager is registered for the default data subscription, so lookups by
        // subscription id see the same roaming and data flags.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        // Built as a Wi-Fi type that is available but disconnected, subtype 0; the wanted status
        // is set just after.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(wifi).setConnectionStatus(onWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Data roaming is switched on here; the roaming dialog test switches it off afterwards.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        return wifi;
    }

    /** The network changes, and the system says so. */
    private void network(boolean roaming, boolean onWifi, boolean airplaneMode) throws Exception {
        // Only roaming, the stored Wi-Fi status and airplane mode change; mobile data stays as
        // device set it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
        shadowOf(wifi).setConnectionStatus(onWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, airplaneMode ? 1 : 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
    }

    /** The activity of this class among those started since the last call, or null. */
    private Intent started(Class<? extends Activity> activity) {
        Intent found = null;
        // Drains the whole started-activity queue and keeps the last match, so other activities
        // and earlier starts of the same class are discarded.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The commands sent to the VPN service since the last call. */
    static List<Integer> vpnCommands() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> commands = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && DinoVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                // Intents without a cmd extra are recorded as -1; intents for other services are
                // dropped.
                commands.add(intent.getIntExtra("cmd", -1));
            }
        }
        return commands;
    }

    /**
     * Such an intent must already be queued; every intent before it, matching or not, is consumed.
     * A missing cmd extra reads as 0, which never equals 1 or 2.
     */
    private Intent startedService(int command) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !DinoVpnService.class.getName().equals(intent.getComponent().getClassName())
                || intent.getIntExtra("cmd", 0) != command);
        return intent;
    }
}
