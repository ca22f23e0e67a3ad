/*
 * Builds and posts the app's status notifications through the system NotificationManager: an
 * ongoing running or data-roaming notice, global and per-app limit and warning notices, an
 * internet-access notice, and VPN-failure and crash notices. Each show method formats resource
 * strings, wraps tap targets in PendingIntents and posts under a fixed id from the nested
 * Notifications table, with per-app ids offset by the package name's hash code. Two static
 * request-code counters and a lazily created map of last notification times per app name are
 * shared across calls. Three methods repeat the same roaming test, which decides both the running
 * notification and its id.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.DataRoamingDisabledDialogActivity;
import com.pelvevik.activities.NotificationHandlerActivity;
import com.pelvevik.receivers.NotificationDeleteReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper to create and manage Notifications
 */
public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Each global limit or warning call increments this twice, so every PendingIntent it makes
     * gets its own request code and is not matched to an earlier one built from an equal intent.
     */
    private static int globalRequestCode = 201;
    /**
     * Separate counter for the per-app notices, also starting at 201. Codes can overlap with the
     * global counter, but those PendingIntents target a different activity, so they stay distinct.
     */
    private static int appRequestCode = 201;

    /**
     * Maps an app name to the currentTimeMillis of its last posted limit notice. It stays null
     * until showAppLimitNotification first runs, and only that method reads or writes it.
     */
    private static Map<String, Long> lastNotified;

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);

        // Removing the running notice also clears the internet-access and roaming notices and
        // posts ReadyEvent(false) on EventBus2; any other id cancels only itself.
        if (notificationId == Notifications.USAGE_ID) {
            notificationManager.cancel(Notifications.INTERNET_ACCESS_ID);
            notificationManager.cancel(Notifications.DATA_ROAMING_DISABLED_ID);

            EventBus2.getInstance().post(new Messages.ReadyEvent(false));
        }
    }

    /**
     * Show a notification which displays the "running" state
     */
    public static void showRunningNotification(DinoApp application, long monthlyBytes, long periodBytes) {
        // Passes the arguments through unchanged; the DinoApp serves only as the Context.
        refreshRunningNotification(application, monthlyBytes, periodBytes);
    }

    /**
     * Show a notification which displays the "running" state
     */
    public static void refreshRunningNotification(Context context, long monthlyBytes, long periodBytes) {
        DinoApp app = (DinoApp) DinoApp.getInstance();
        // True only when the connection state is ENABLED_ABROAD and data roaming is off; a null
        // state counts as not abroad.
        boolean abroadNoDataRoaming = app.getConnectionState() != null &&
                app.getConnectionState().equals(DinoApp.ConnectionState.ENABLED_ABROAD) &&
                !((DinoApp) DinoApp.getInstance()).isDataRoamingEnabled();

        if (abroadNoDataRoaming) {
            // In the roaming case nothing is posted or cancelled here and no ReadyEvent is
            // scheduled, even though getRunningNotification would build the roaming notice for
            // that same state.
            return;
        }

        // Build the notification
        Notification n = getRunningNotification(context, monthlyBytes, periodBytes);

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under USAGE_ID replaces a running notice that is already shown, in place.
        notificationManager.notify(Notifications.USAGE_ID, n);

        // Cancel the crash/failed notification, if by accident it's shown too
        notificationManager.cancel(Notifications.CRASHED_ID);
        notificationManager.cancel(Notifications.VPN_FAILURE_ID);

        // A byte count of -1 on either side schedules ReadyEvent(true). For example, monthlyBytes
        // = -1 with periodBytes = 5000 still posts it, while two non-negative counts do not.
        if (periodBytes == -1L || monthlyBytes == -1L) {
            // A Handler on the main looper runs the post on the UI thread 300 ms later, whatever
            // thread called this.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus2.getInstance().post(new Messages.ReadyEvent(true));
                }
            }, 300);
        }
    }

    /**
     * Builds without posting, using the same roaming test as refreshRunningNotification: the
     * roaming notice without byte figures, or the running notice with them.
     */
    public static Notification getRunningNotification(Context context, long monthlyBytes, long periodBytes) {
        DinoApp app = (DinoApp) DinoApp.getInstance();
        boolean abroadNoDataRoaming = app.getConnectionState() != null &&
                app.getConnectionState().equals(DinoApp.ConnectionState.ENABLED_ABROAD) &&
                !((DinoApp) DinoApp.getInstance()).isDataRoamingEnabled();

        Notification n;
        if (abroadNoDataRoaming) {
            n = buildDataRoamingDisabledNotification(context);
        } else {
            n = buildRunningNotification(context, monthlyBytes, periodBytes);
        }
        // Applied after either branch builds, so both results are ongoing notifications that the
        // user cannot swipe away.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    public static int getRunningNotificationId() {
        DinoApp app = (DinoApp) DinoApp.getInstance();
        boolean abroadNoDataRoaming = app.getConnectionState() != null &&
                app.getConnectionState().equals(DinoApp.ConnectionState.ENABLED_ABROAD) &&
                !((DinoApp) DinoApp.getInstance()).isDataRoamingEnabled();

        // The id follows the same test getRunningNotification uses, so it matches the notification
        // built there as long as the state does not change between the two calls.
        return abroadNoDataRoaming
                ? Notifications.DATA_ROAMING_DISABLED_ID
                : Notifications.USAGE_ID;
    }

    /**
     * Builds the actual notification from the supplied data.
     *
     * @return Notification
     */
    private static Notification buildRunningNotification(Context context, long monthlyBytes, long periodBytes) {

        // The Intent to launch our activity when the user clicks the expanded notification
        Intent intent = new Intent(context, AppListActivity.class);
        // Uses request code 0 and flags 0, so an existing PendingIntent for an equal
        // AppListActivity intent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // The Notification text / title
        String text = context.getString(R.string.notification_running_text);

        String summaryText = null;
        // A travel start above 0 switches the summary to the total since that date; otherwise the
        // monthly total is shown. A negative count in the chosen branch leaves the summary null:
        // with a travel start set and periodBytes = -1 there is no summary, even if monthlyBytes
        // is 5000.
        if (DinoApp.getTravelStart() > 0) {
            if (periodBytes >= 0) {
                summaryText = context.getString(R.string.data_summary_this_period_1s2s,
                        ByteFormatter.formatDate(new Date(DinoApp.getTravelStart())),
                        ByteFormatter.formatBytes(periodBytes));
            }
        } else if (monthlyBytes >= 0) {
            summaryText = context.getString(R.string.data_summary_this_month_1s,
                    ByteFormatter.formatBytes(monthlyBytes));
        }

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(context.getString(R.string.notification_running_title))
                        .setContentText(text)
                        .setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.notification_running_title));
        bigTextStyle.bigText(text);
        // A null summary is passed straight through, so the expanded view then shows no summary
        // line.
        bigTextStyle.setSummaryText(summaryText);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setStyle(bigTextStyle);

        return notificationBuilder.build();
    }

    private static Notification buildDataRoamingDisabledNotification(Context context) {
        // Prepare intent
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(context, DataRoamingDisabledDialogActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Also request code 0 with flags 0, but the intent targets a different activity class, so
        // it does not reuse the running notice's PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(context.getString(R.string.data_roaming_notification_title))
                        .setContentText(context.getString(R.string.data_roaming_notification_text))
                        .setAutoCancel(false); // Stays after being clicked

        builder.setContentIntent(intent);

        return builder.build();
    }

    /**
     * When monthly is true, the monthly strings and monthlyLimit are used; otherwise the period
     * strings and periodLimit, and the other limit is ignored. A single formatted limit fills both
     * the expanded text and the collapsed summary.
     */
    public static void showGlobalLimitNotification(DinoApp app, boolean monthly, long monthlyLimit, long periodLimit) {
        // The warning is cleared before the readiness check, so it disappears whether or not the
        // limit notice is then posted.
        cancelNotification(app, Notifications.GLOBAL_DATA_LIMIT_WARNING_ID);

        if (!DinoApp.isNetworkReady()) {
            // Without a ready network, a limit notice that is already shown is removed and nothing
            // new is posted.
            cancelNotification(app, Notifications.GLOBAL_DATA_LIMIT_ID);
            return;
        }

        String text, title, summary;
        if (monthly) {
            String s1 = ByteFormatter.formatLimit(monthlyLimit);
            title = app.getString(R.string.notification_global_monthly_limit_title);
            text = app.getString(R.string.notification_global_monthly_limit_text_1s, s1);
            summary = app.getString(R.string.notification_global_monthly_limit_summary_1s, s1);
        } else {
            String s2 = ByteFormatter.formatLimit(periodLimit);
            title = app.getString(R.string.notification_global_period_limit_title);
            text = app.getString(R.string.notification_global_period_limit_text_1s, s2);
            summary = app.getString(R.string.notification_global_period_limit_summary_1s, s2);
        }

        // The Intent to handle the "usage" action when the user clicks the notification
        Intent intent = new Intent(app, NotificationHandlerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "action" extra is the only difference between this intent and the "increase" one
        // below, and it is what NotificationHandlerActivity receives.
        intent.putExtra("action", "usage");

        // Create an intent so that the user can choose how they want to handle
        // their data.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(app, globalRequestCode++, intent, 0);

        // Create an intent so that the user can choose how they want to raise their data limit
        Intent intentIncrease = new Intent(app, NotificationHandlerActivity.class);
        intentIncrease.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentIncrease.putExtra("action", "increase");

        // A fresh request code is needed here because extras are not part of intent matching. With
        // a shared code, the system would return the first PendingIntent, still carrying "usage",
        // for the increase button.
        PendingIntent pendingIncrease =
                PendingIntent.getActivity(app, globalRequestCode++, intentIncrease, 0);

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(summary)
                        .addAction(R.drawable.ic_notification_settings, app.getString(R.string.settings), pendingIntent)
                        .addAction(R.drawable.ic_notification_increase, app.getString(R.string.increase_limit), pendingIncrease)
                        .setAutoCancel(false);

        // The expanded view shows the long text with no summary line, while the collapsed view
        // shows the summary string as its content text.
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);
        bigTextStyle.setSummaryText(null);

        // A tap on the body fires the same "usage" PendingIntent as the settings action button.
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setStyle(bigTextStyle);

        Notification n = notificationBuilder.build();

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting under this id replaces any earlier limit notice; with auto-cancel off, it
        // stays after a tap.
        notificationManager.notify(Notifications.GLOBAL_DATA_LIMIT_ID, n);
    }

    /**
     * Mirrors showGlobalLimitNotification but posts under the warning id, leaves any limit notice
     * in place, attaches no action buttons and is cancelled on tap.
     */
    public static void showGlobalWarningNotification(DinoApp app, boolean monthly, long monthlyLimit, long periodLimit) {
        // Without a ready network, a warning that is already shown is removed and nothing is
        // posted.
        if (!DinoApp.isNetworkReady()) {
            cancelNotification(app, Notifications.GLOBAL_DATA_LIMIT_WARNING_ID);
            return;
        }

        String text, title, summary;
        if (monthly) {
            String s1 = ByteFormatter.formatLimit(monthlyLimit);
            title = app.getString(R.string.notification_global_monthly_warning_title);
            text = app.getString(R.string.notification_global_monthly_warning_text_1s, s1);
            summary = app.getString(R.string.notification_global_monthly_warning_summary_1s, s1);
        } else {
            String s2 = ByteFormatter.formatLimit(periodLimit);
            title = app.getString(R.string.notification_global_period_warning_title);
            text = app.getString(R.string.notification_global_period_warning_text_1s, s2);
            summary = app.getString(R.string.notification_global_period_warning_summary_1s, s2);
        }

        // The Intent to handle the "usage" action when the user clicks the notification
        Intent intent = new Intent(app, NotificationHandlerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", "usage");

        // Create an intent so that the user can choose how they want to handle
        // their data.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(app, globalRequestCode++, intent, 0);

        // Create an intent so that the user can choose how they want to raise their data limit
        Intent intentIncrease = new Intent(app, NotificationHandlerActivity.class);
        intentIncrease.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentIncrease.putExtra("action", "increase");

        PendingIntent pendingIncrease =
                PendingIntent.getActivity(app, globalRequestCode++, intentIncrease, 0);

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(summary)
                        .setAutoCancel(true);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.setSummaryText(null);
        bigTextStyle.bigText(text);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setStyle(bigTextStyle);

        Notification n = notificationBuilder.build();
        // Sets the same auto-cancel bit directly on the built notification.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Notifications.GLOBAL_DATA_LIMIT_WARNING_ID, n);
    }

    /**
     * Per-app limit notice, posted under APP_DATA_LIMIT_ID plus the package name's hash code, so
     * each package gets its own slot; a hash of 1000 gives id 1103. The sum is int arithmetic and
     * wraps for large hashes. There is no network-readiness check here, unlike the warning method.
     */
    public static void showAppLimitNotification(DinoApp app, DataUsageEntry entry, long monthlyLimit, long periodLimit) {
        // Remove the warning about this app
        cancelNotification(app, Notifications.APP_DATA_LIMIT_WARNING_ID + entry.packageName.hashCode());

        // Skip if the last notification about this app was less than 3 minutes ago, otherwise this
        // gets quite annoying
        if (lastNotified == null) {
            // Created on the first call to this method.
            lastNotified = new HashMap<>();
        }
        // Throttling is per app name, not per package. If the last posted notice for that name was
        // at 1,000,000 ms, a call at 1,100,000 returns early because 1,180,000 is later than now,
        // while a call at 1,180,000 or after proceeds. The warning cancel above has already run
        // even when the call is skipped.
        if (lastNotified.containsKey(entry.appName) && lastNotified.get(entry.appName) + 180 * 1000 > System.currentTimeMillis()) {
            return;
        }
        // The time is recorded before anything is built, so the 3-minute window starts even if a
        // later step throws.
        lastNotified.put(entry.appName, System.currentTimeMillis());

        String title, text, summary;
        // Can only notify on either monthly or periodic limits, monthly takes preference
        if (monthlyLimit > -1) {
            // Taken when monthlyLimit is 0 or more; -1 or less falls through to periodLimit, which
            // is formatted as given. These per-app texts use formatBytes, whereas the global ones
            // use formatLimit.
            String appRuleLimit = ByteFormatter.formatBytes(monthlyLimit);
            title = app.getString(R.string.notification_app_monthly_limit_title_1s, entry.appName);
            text = app.getString(R.string.notification_app_monthly_limit_text_1s2s, appRuleLimit, entry.appName);
            summary = app.getString(R.string.notification_app_monthly_limit_summary_1s, appRuleLimit);
        } else {
            String appRuleLimit = ByteFormatter.formatBytes(periodLimit);
            title = app.getString(R.string.notification_app_period_limit_title_1s, entry.appName);
            text = app.getString(R.string.notification_app_period_limit_text_1s2s, appRuleLimit, entry.appName);
            summary = app.getString(R.string.notification_app_period_limit_summary_1s, appRuleLimit);
        }

        // Opens AppDetailActivity with the app name as "leader" and the package name as
        // "packages". Each call takes a fresh appRequestCode, so PendingIntents for different apps
        // do not collapse into one whose extras name the first app.
        Intent intent = new Intent(app, AppDetailActivity.class);
        intent.putExtra("leader", entry.appName);
        intent.putExtra("packages", entry.packageName);
        // If an AppDetailActivity is already in the task, the activities above it are cleared and
        // that instance receives the intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Create an intent so that the user can choose how they want to handle their data.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(app,
                        appRequestCode++,
                        intent,
                        0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(summary)
                        .setAutoCancel(true);

        Notification n = notificationBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setStyle(bigTextStyle);

        // Send the notification to the notification manager
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds again after the style and content intent are attached, and posts under the
        // per-package id, replacing an earlier limit notice for the same package.
        notificationManager.notify(Notifications.APP_DATA_LIMIT_ID + entry.packageName.hashCode(), notificationBuilder.build());
    }

    /**
     * Warning counterpart of showAppLimitNotification, posted under APP_DATA_LIMIT_WARNING_ID plus
     * the package hash. Unlike the limit method it checks network readiness and has no 3-minute
     * throttle.
     */
    public static void showAppWarningNotification(DinoApp app, DataUsageEntry entry, long monthlyLimit, long periodLimit) {
        // Without a ready network, this package's existing warning is removed and nothing is
        // posted.
        if (!DinoApp.isNetworkReady()) {
            cancelNotification(app, Notifications.APP_DATA_LIMIT_WARNING_ID + entry.packageName.hashCode());
            return;
        }

        String title, text, summary;
        // Can only notify on either monthly or periodic limits, monthly takes preference
        if (monthlyLimit > -1) {
            // Uses the same monthly-first choice as the limit method, with the warning strings.
            String appRuleLimit = ByteFormatter.formatBytes(monthlyLimit);
            title = app.getString(R.string.notification_app_monthly_warning_title_1s, entry.appName);
            text = app.getString(R.string.notification_app_monthly_warning_text_1s2s, appRuleLimit, entry.appName);
            summary = app.getString(R.string.notification_app_monthly_warning_summary_1s, appRuleLimit);
        } else {
            String appRuleLimit = ByteFormatter.formatBytes(periodLimit);
            title = app.getString(R.string.notification_app_period_warning_title_1s, entry.appName);
            text = app.getString(R.string.notification_app_period_warning_text_1s2s, appRuleLimit, entry.appName);
            summary = app.getString(R.string.notification_app_period_warning_summary_1s, appRuleLimit);
        }

        Intent intent = new Intent(app, AppDetailActivity.class);
        intent.putExtra("leader", entry.appName);
        intent.putExtra("packages", entry.packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Create an intent so that the user can choose how they want to handle their data.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(app,
                        appRequestCode++,
                        intent,
                        0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(summary)
                        .setAutoCancel(true);

        Notification n = notificationBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setStyle(bigTextStyle);

        // Send the notification to the notification manager
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // showAppLimitNotification cancels this same id, so a later limit notice for the package
        // replaces its warning.
        notificationManager.notify(Notifications.APP_DATA_LIMIT_WARNING_ID + entry.packageName.hashCode(), notificationBuilder.build());
    }

    /**
     * The message serves as both the collapsed and the expanded text, and the ticker text is shown
     * separately. A tap opens the main intent with show_apps set; a user dismissal broadcasts to
     * NotificationDeleteReceiver.
     */
    public static void showInternetAccessNotification(DinoApp app,
                                                      String tickerText,
                                                      String message) {
        // Its own request code keeps show_apps from being replaced by the other notifications'
        // PendingIntents for the main intent, which use request code 0 with FLAG_UPDATE_CURRENT.
        Intent settingIntent = DinoApplication.getInstance().getMainIntent();
        settingIntent.putExtra("show_apps", true);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent =
                PendingIntent.getActivity(app, Notifications.INTERNET_ACCESS_ID, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = app.getString(R.string.notification_internet_access_detected_title);

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(tickerText)
                        .setAutoCancel(true);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);

        notificationBuilder.setContentIntent(intent);
        // The delete broadcast uses request code 0 and flags 0, so an equal PendingIntent for the
        // receiver is reused across calls.
        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(app, 0, new Intent(app, NotificationDeleteReceiver.class), 0));
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentIntent(intent);

        Notification n = notificationBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new internet-access notice replaces the previous one, and cancelling USAGE_ID also
        // removes it.
        notificationManager.notify(Notifications.INTERNET_ACCESS_ID, n);
    }

    public static void showVpnErrorNotification(DinoApp app, DinoVpnService.VpnError reason) {
        // reason must be non-null and one of the listed values. Any other value leaves the ids at
        // 0, which is not a valid string resource.
        int titleResId = 0, summaryResId = 0, textResId = 0;
        switch (reason) {
            // UNSUPPORTED has its own texts, and the four failure reasons below share one set.
            case UNSUPPORTED:
                titleResId = R.string.notification_not_supported_title;
                summaryResId = R.string.notification_not_supported_summary;
                textResId = R.string.notification_not_supported_text;
                break;
            case REJECTED:
            case INTERFACE_NOT_READY:
            case ILLEGAL_STATE:
            case PROXYMANAGER_DID_NOT_START:
                titleResId = R.string.notification_failure_title;
                summaryResId = R.string.notification_failure_summary;
                textResId = R.string.notification_failure_text;
                break;
        }

        Intent settingIntent = DinoApplication.getInstance()
                .getMainIntent();
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with request code 0 means a matching existing PendingIntent keeps
        // its identity but takes this intent's extras.
        PendingIntent intent =
                PendingIntent.getActivity(app, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(app.getString(titleResId))
                        .setContentText(app.getString(summaryResId))
                        .setAutoCancel(true);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(app.getString(titleResId));
        bigTextStyle.bigText(app.getString(textResId));

        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setStyle(bigTextStyle);

        Notification n = notificationBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // refreshRunningNotification cancels this id whenever it posts the running notice again.
        notificationManager.notify(Notifications.VPN_FAILURE_ID, n);
    }

    public static void showCrashNotification(DinoApp app) {
        // Notify the delete receiver before showing the crash warning
        app.sendBroadcast(new Intent(app, NotificationDeleteReceiver.class));

        Intent settingIntent = DinoApplication.getInstance().getMainIntent();
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent =
                PendingIntent.getActivity(app, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app_name string is the format argument for the title, the summary and the long text.
        String title = app.getString(R.string.notification_crashed_title_1s, app.getString(R.string.app_name));

        // Build the Notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(app)
                        .setContentIntent(intent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(app.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(app.getString(R.string.notification_crashed_summary, app.getString(R.string.app_name)))
                        .setAutoCancel(true);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(app.getString(R.string.notification_crashed_text_1s, app.getString(R.string.app_name)));

        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setStyle(bigTextStyle);

        Notification n = notificationBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the notification manager
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The crash notice is cancelled whenever refreshRunningNotification posts the running
        // notice.
        notificationManager.notify(Notifications.CRASHED_ID, n);
    }

    /**
     * Unique ID for notifications.
     */
    private static interface Notifications {
        /**
         * Usage notification.
         */
        int USAGE_ID = 101;

        /**
         * Global limit notification.
         */
        int GLOBAL_DATA_LIMIT_ID = 102;

        /**
         * Per-application limit notification.
         */
        int APP_DATA_LIMIT_ID = 103;

        /**
         * Data roaming disabled.
         */
        int DATA_ROAMING_DISABLED_ID = 104;

        /**
         * Failed to start VPN.
         */
        int VPN_FAILURE_ID = 105;

        /**
         * Detected internet access.
         */
        int INTERNET_ACCESS_ID = 106;

        /**
         * Shows a warning that the app crashed.
         */
        int CRASHED_ID = 107;

        /**
         * Global warning notification
         */
        int GLOBAL_DATA_LIMIT_WARNING_ID = 108;

        /**
         * Per-application limit warning notification
         */
        int APP_DATA_LIMIT_WARNING_ID = 109;
    }
}
