/*
 * A VpnService that builds a tunnel interface carrying all IPv4 traffic and hands its descriptor
 * to TunnelManager. It is driven by an integer "cmd" extra sent through startService: 1 starts, 2
 * stops and 4 reloads rules. Callers start it through requestPermissionAndStart, which runs
 * VpnService.prepare and either starts the service or launches the consent activity with request
 * code 10017; that activity's result must be passed to handleActivityResult. Static flags shared
 * between these static entry points and the running instance track pending starts, dialogs, stop
 * requests and the last failure time. Setup runs on its own thread, while teardown and failure
 * reporting go through StopThread and reportFailure.
 */
package com.pixplicity.dinolib.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.pixplicity.dinolib.proxy.FileDescUtil;

import app.support.CrashLogger;
import app.support.DebugLog;
import app.support.EventBus2;
import app.support.Messages;
import app.support.ProxyWorker;
import app.support.R;
import app.support.TunnelManager;
import app.support.VpnResultListener;
import support.Firewall;

public class DinoVpnService extends VpnService implements Runnable {

    static final String logTag = DinoVpnService.class.getSimpleName();

    /**
     * Set on the first start request and cleared when a start fails or is refused, or StopThread
     * runs. While it is set, requestPermissionAndStart skips prepare and returns RUNNING.
     */
    static boolean startPending = false;
    /**
     * activityPending is set while the consent activity is out and cleared by its result or a
     * failure. stopRequested makes run defer setup. dialogShowing, set from outside through
     * setDialogShowing, stops requestPermissionAndStart from posting PauseEvent.
     */
    private static boolean stopRequested = false, activityPending = false, dialogShowing = false;
    /**
     * Set by reportFailure and reset to 0 after a successful establish; isRecentFailure reads it.
     */
    private static long lastFailureTime;

    /**
     * Guards cmd 1 against starting a second setup thread. Cleared when setupTunnel returns and by
     * StopThread.
     */
    boolean running;
    /**
     * Created while handling cmd 1 on the main thread, so reportFailure can post onVpnFailure back
     * to it. It stays null until the first start, and then reportFailure calls onVpnFailure
     * directly.
     */
    private Handler handler = null;
    /**
     * Set when run finds stopRequested; onEvent(SyncEvent) then runs setup once an inactive
     * SyncEvent arrives.
     */
    private boolean setupPending = false;

    /**
     * Flags the live worker and wakes its selector so it rechecks the blocking rules. Unlike cmd
     * 4, this does not empty the Firewall table and does not start the service. Messages.Item is
     * posted even when no worker exists.
     */
    public static void notifyBlockingRuleChanged() {
        TunnelManager tm = TunnelManager.getInstance();
        if (tm.worker != null) {
            ProxyWorker worker = tm.worker;
            Log.i("ASYNC", "blocking rule changed. notify");
            worker.blockingRuleChanged = true;
            worker.selector.wakeup();
        }
        EventBus2.getDefault().post(new Messages.Item());
    }

    /**
     * Sends the rule-modified command, which drops the cached rules and makes the worker decide its
     * connections again.
     */
    public static void reloadRules() {
        DinoApplication application = DinoApplication.getInstance();
        // Command 4 is the rule-modified case in onStartCommand.
        application.startService(new Intent(application, DinoVpnService.class).putExtra("cmd", 4));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An id of 0 means the subclass shows no foreground notification. The usage values stay -1
        // when DataUsageService has no instance.
        int notificationId = DinoApplication.getInstance().getForegroundNotificationId();
        if (notificationId != 0) {
            long mobileUsage = -1, totalUsage = -1;
            DataUsageService svc = DataUsageService.getInstance();
            if (svc != null) {
                mobileUsage = svc.monthlyUsage;
                totalUsage = svc.travelUsage;
            }
            startForeground(notificationId, DinoApplication.getInstance().buildNotification(mobileUsage, totalUsage));
        }
        // Registers so the onEvent methods receive SyncEvent and DataRoamingEvent; onDestroy
        // unregisters.
        EventBus2.getDefault().register(this);
    }

    /**
     * @param ctx                    Calling Activity
     * @param initiateIfNoneRequired whether to ask the user for the VPN permission if it is needed
     * @return PREPARED if service start is initiated, DIALOG if vpn permission dialog
     * was started, REJECTED if the vpn permission dialog could not be shown,
     * NOT_STARTED if the service could not be started, RUNNING otherwise.
     */
    public static StartResult requestPermissionAndStart(ContextWrapper ctx, boolean initiateIfNoneRequired) {
        VpnResultListener activity = ctx instanceof VpnResultListener ? (VpnResultListener) ctx : null;
        // While a start is pending, prepare is skipped and the method falls through to RUNNING.
        if (!startPending) {
            startPending = true;
            // prepare returns null when VPN consent is already granted and an intent to request it
            // otherwise.
            Intent i = VpnService.prepare(ctx);
            if (i != null) {
                // Need user permission; without asking for it, nothing is pending
                startPending = initiateIfNoneRequired;
                if (initiateIfNoneRequired) {
                    // Without a VpnResultListener the consent result cannot come back, so the
                    // start is abandoned and the session is stopped.
                    if (activity == null) {
                        startPending = false;
                        activityPending = false;
                        DinoApplication.getInstance().onSessionStop();
                    } else {
                        // A consent activity is already out: startPending stays true and the
                        // result is RUNNING.
                        if (activityPending) {
                            // Already pending
                        } else {
                            DebugLog.log(logTag, "intent=" + i.toString());
                            try {
                                activityPending = true;
                                // The result must reach handleActivityResult, which matches on the
                                // same code 10017.
                                activity.startActivityForResult(i, 10017);
                                return StartResult.DIALOG;
                            } catch (ActivityNotFoundException e) {
                                startPending = false;
                                activityPending = false;
                                DinoApplication.getInstance().onVpnFailure(VpnError.UNSUPPORTED, 0, null);
                                return StartResult.REJECTED;
                            }
                        }
                    }
                }
            } else {
                // no need for permission
                EventBus2.getDefault().post(new Messages.PauseEvent(false));
                Intent intent = new Intent(ctx, DinoVpnService.class);
                // start command
                intent.putExtra("cmd", 1);
                // startService returns null when the service cannot be found; then the pending
                // flag is cleared so a later call can retry.
                if (ctx.startService(intent) != null) {
                    return StartResult.PREPARED;
                } else {
                    startPending = false;
                    return StartResult.NOT_STARTED;
                }
            }
        }
        // Besides a real pending start, RUNNING is also the result when consent is needed but
        // initiateIfNoneRequired is false, or when ctx is not a listener.
        if (!dialogShowing) {
            EventBus2.getDefault().post(new Messages.PauseEvent(false));
        }
        return StartResult.RUNNING;
    }

    /**
     * Callers may pass every activity result here. The method returns true only for code 10017
     * with RESULT_OK, after sending the start command. A refusal clears startPending and reports
     * VpnError.REJECTED along with the result code.
     */
    public static boolean handleActivityResult(ContextWrapper activity, int requestCode, int resultCode) {
        if (requestCode == 10017) {
            dialogShowing = false;
            activityPending = false;
            if (resultCode == Activity.RESULT_OK) {
                // the user chose to grant the VPN permission.
                Intent intent = new Intent(activity, DinoVpnService.class);
                intent.putExtra("cmd", 1);
                activity.startService(intent);
                return true;
            } else {
                startPending = false;
                DinoApplication.getInstance().onVpnFailure(VpnError.REJECTED, resultCode, null);
            }
        }
        return false;
    }

    /**
     * Clears the start flags and sets stopRequested, then posts SyncEvent(true) so any delayed
     * setup waits. Command 2 then runs StopThread inside the service.
     */
    public static void stopVpn(ContextWrapper activity) {
        startPending = false;
        activityPending = false;
        stopRequested = true;
        EventBus2.getDefault().post(new Messages.SyncEvent(true));
        Intent intent = new Intent(activity, DinoVpnService.class);
        // stop command
        intent.putExtra("cmd", 2);
        activity.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(logTag, "onStartCommand() intent=" + (intent != null ? intent.toString() : "(null)") +
                " flags=" + flags);
        // The instanceof check leaves an installed CrashLogger in place, such as the one
        // DinoApplication.onCreate sets up.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(getApplicationContext()));
        }

        // A null intent is how the system restarts a START_STICKY service; it is treated as a
        // start command.
        if (intent == null) {
            // Restarted by the system without an intent
            Toast.makeText(this, "Service restarted", Toast.LENGTH_SHORT).show();
            DebugLog.log(logTag, "service restarted");
            intent = new Intent();
            intent.putExtra("cmd", 1);
        }
        if (intent != null) {
            // Apply the requested command
            int cmd = intent.getIntExtra("cmd", -1);
            switch (cmd) {
                case 1: // start
                    // A duplicate start returns START_NOT_STICKY without spawning another setup
                    // thread.
                    if (running) {
                        return START_NOT_STICKY;
                    }
                    running = true;

                    EventBus2.getDefault().post(new Messages.HideEvent(true));
                    // The Handler binds to the looper of the thread running onStartCommand, the
                    // main thread, which reportFailure later posts to.
                    handler = new Handler();
                    // Setup runs off the main thread, on a thread named by logTag that executes
                    // run.
                    new Thread(this, logTag).start();

                    startService(new Intent(this, DataUsageService.class));
                    break;
                case 2: // stop
                    // Teardown happens on StopThread, which also calls stopSelf.
                    new StopThread(this, null, 0, null).start();
                    stopService(new Intent(this, DataUsageService.class));
                    break;
                case 4: // rule modified
                    // The delete with no selection empties the Firewall's cached rule table, so
                    // rules are looked up again.
                    Firewall db = Firewall.getInstance(this);
                    db.database.delete(db.table, null, null);

                    boolean stopService = true;
                    TunnelManager tm = TunnelManager.getInstance();
                    if (tm.worker != null) {
                        stopService = false;
                        ProxyWorker worker = tm.worker;
                        Log.i("ASYNC", "blocking rule changed. notify");
                        worker.blockingRuleChanged = true;
                        worker.selector.wakeup();
                    }
                    // With no worker to notify, the service stops itself after clearing the table.
                    if (stopService) {
                        stopSelf();
                    }
                    break;
                default:
                    // Any other cmd value, including a missing extra (-1), throws.
                    throw new RuntimeException("Unknown command: " + cmd);
            }
        }
        // START_STICKY makes the system restart the service with a null intent, which the block
        // above turns into a start.
        return START_STICKY;
    }

    @Override
    public void run() {
        DebugLog.log(logTag, "thread start");
        // If a stop was requested before this thread got here, setup is left for
        // onEvent(SyncEvent), which setStopRequested(false) triggers.
        if (!stopRequested) {
            DebugLog.log(logTag, "thread start setup");
            setupTunnel();
        } else {
            setupPending = true;
        }
        DebugLog.log(logTag, "thread end");
    }

    /**
     * Runs the deferred setup only when an inactive SyncEvent arrives and run set setupPending.
     */
    public void onEvent(Messages.SyncEvent event) {
        if (!event.active && setupPending) {
            DebugLog.log(logTag, "thread delayed setup");
            setupTunnel();
            setupPending = false;
        }
    }

    /**
     * Refreshes the foreground notification with current usage, but only while TunnelManager
     * reports it is running.
     */
    public void onEvent(final Messages.DataRoamingEvent event) {
        int notificationId = DinoApplication.getInstance().getForegroundNotificationId();
        if (notificationId != 0) {
            long mobileUsage = -1, totalUsage = -1;
            DataUsageService svc = DataUsageService.getInstance();
            if (svc != null) {
                mobileUsage = svc.monthlyUsage;
                totalUsage = svc.travelUsage;
            }
            if (TunnelManager.getInstance().isRunning()) {
                startForeground(notificationId, DinoApplication.getInstance().buildNotification(mobileUsage, totalUsage));
            }
        }
    }

    private void setupTunnel() {
        VpnService.Builder vpnBuilder = new VpnService.Builder();
        vpnBuilder.setSession(DinoApplication.getInstance().getString(R.string.app_name));
        vpnBuilder.addAddress("10.0.8.1", 32);
        vpnBuilder.addRoute("0.0.0.0", 0);
        PendingIntent configureIntent = DinoApplication.getInstance().getConfigurePendingIntent();
        if (configureIntent != null) {
            vpnBuilder.setConfigureIntent(configureIntent);
        }

        ParcelFileDescriptor interfaceFd;
        try {
            // establish returns null when the app is not prepared for VPN, and throws
            // IllegalStateException for an invalid configuration; both cases are handled below.
            interfaceFd = vpnBuilder.establish();
        } catch (IllegalStateException e) {
            reportFailure(VpnError.ILLEGAL_STATE, 0, e, true);
            DinoApplication.getInstance().onVpnStateChanged(false);
            running = false;

            EventBus2.getDefault().post(new Messages.HideEvent(false));
            return;
        }
        if (interfaceFd == null) {
            reportFailure(VpnError.INTERFACE_NOT_READY, 0, null, true);
            DinoApplication.getInstance().onVpnStateChanged(false);
            running = false;

            EventBus2.getDefault().post(new Messages.HideEvent(false));
            return;
        }
        // The descriptor is switched to non-blocking before TunnelManager takes it.
        FileDescUtil.setNonblocking(interfaceFd.getFd());
        // A successful establish clears the failure time, so isRecentFailure turns false.
        lastFailureTime = 0;

        boolean proxyStarted = TunnelManager.getInstance().start(this, interfaceFd);

        // This is reached after TunnelManager.start returns, whether or not it succeeded.
        DinoApplication.getInstance().onVpnStateChanged(false);
        running = false;

        EventBus2.getDefault().post(new Messages.HideEvent(false));

        // On failure, reportFailure starts StopThread and the interface descriptor is closed here;
        // close errors are ignored.
        if (!proxyStarted) {
            reportFailure(VpnError.PROXYMANAGER_DID_NOT_START, 0, null, true);
            try {
                interfaceFd.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the failure time, then delivers onVpnFailure through the handler when one exists and
     * calls it directly otherwise. With stop true, StopThread later calls back with stop false, so
     * the failure reaches onVpnFailure twice but starts only one StopThread.
     */
    protected final void reportFailure(final VpnError failure, final int code, final Throwable e, boolean stop) {
        lastFailureTime = System.currentTimeMillis();
        final Runnable runnable = new Runnable() {
            public final void run() {
                DinoApplication.getInstance().onVpnFailure(failure, code, e);
            }
        };
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
        if (stop) {
            new StopThread(this, failure, code, e).start();
        }
    }

    /**
     * @return whether the service was stopped recently through a failure event
     */
    public static boolean isRecentFailure() {
        // For example, a failure at time t gives true at t + 2000 ms and false at t + 3000 ms;
        // with lastFailureTime 0 it is false.
        return System.currentTimeMillis() - lastFailureTime < 3000;
    }

    @Override
    public void onRevoke() {
        // The system revoked the VPN, so it is torn down with no failure reason.
        new StopThread(this, null, 0, null).start();
    }

    @Override
    public void onDestroy() {
        EventBus2.getDefault().unregister(this);
        DinoApplication.getInstance().onVpnStateChanged(false);
    }

    public static boolean isStartPending() {
        return startPending;
    }

    public static boolean isDialogShowing() {
        return dialogShowing;
    }

    public static void setDialogShowing(boolean dialogShowing) {
        DinoVpnService.dialogShowing = dialogShowing;
    }

    public static void setStartPending(boolean startPending) {
        DinoVpnService.startPending = startPending;
    }

    /**
     * SyncEvent carries the new flag; false lets a deferred setup run through onEvent(SyncEvent).
     */
    public static void setStopRequested(boolean stopRequested) {
        DinoVpnService.stopRequested = stopRequested;
        EventBus2.getDefault().post(new Messages.SyncEvent(stopRequested));
    }

    /**
     * Results of requestPermissionAndStart, described in its javadoc.
     */
    public enum StartResult {
        PREPARED, DIALOG, REJECTED, NOT_STARTED, RUNNING
    }

    /**
     * Reasons passed to DinoApplication.onVpnFailure.
     */
    public enum VpnError {
        UNSUPPORTED, REJECTED, ILLEGAL_STATE, INTERFACE_NOT_READY, PROXYMANAGER_DID_NOT_START, PROCESS_CRASHED
    }
}
