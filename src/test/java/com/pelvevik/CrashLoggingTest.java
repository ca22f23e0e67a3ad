/*
 * Launches the app, then either makes a background thread throw or plants an ANR traces file, and
 * checks what the app leaves behind: the "log" preference, notification 107, one ".report" file
 * under crash_reports, kept "anr-" files and the "last_anr" time. The crash tests share crash,
 * which joins the throwing thread and settles posted work before anything is asserted. The ANR
 * tests point the "anr.traces" system property at a temporary file before the launch, so the
 * starting app finds it there.
 */
package com.pelvevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.pelvevik.activities.AppListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * J21: crash and ANR logging, from the start command's launch. A crash is kept in the preferences,
 * notified while protection is on, and written as a crash report; the ANR traces are read, kept as
 * a file and, in a debuggable build, offered by mail.
 */
@RunWith(HostRunner.class)
public class CrashLoggingTest {

    /**
     * Trace blocks in the pid/end layout: this one names the app's own command line, OTHER_TRACE
     * names another package that the report must leave out, and LATER_TRACE is the app's own but
     * stamped after the handled time set in the release-build test.
     */
    private static final String OUR_TRACE = "----- pid 1234 at 2024-03-05 15:20:33 -----\n"
            + "Cmd line: com.pelvevik\n\n\"main\" prio=5 tid=1 MONITOR\n"
            + "  at com.pelvevik.DinoApp.onCreate(DinoApp.java:1)\n\n----- end 1234 -----\n";
    private static final String OTHER_TRACE = "----- pid 999 at 2024-03-05 15:21:00 -----\n"
            + "Cmd line: org.example.other\n\n\"main\" prio=5 tid=1 NATIVE\n\n----- end 999 -----\n";
    private static final String LATER_TRACE = "----- pid 1300 at 2024-03-06 09:00:00 -----\n"
            + "Cmd line: com.pelvevik\n\n\"main\" prio=5 tid=1 WAIT\n"
            + "  at com.pelvevik.DinoApp.onRefresh(DinoApp.java:2)\n\n----- end 1300 -----\n";

    /**
     * Read per test instance; HostRunner gives each test a new sandbox, so this is the Application
     * of the current test's launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @After
    public void clearTraces() {
        // System properties are JVM-wide and outlive the per-test sandbox, so without this a later
        // test's launch would still find a traces file.
        System.clearProperty("anr.traces");
    }

    @Test
    public void crashIsKeptNotifiedAndWrittenAsReport() throws Exception {
        // The launch comes first so that the app's crash handling is in place when the thread
        // throws; HostRunner leaves no handler from an earlier test.
        Start.launch();
        // The crash notification is posted only in a protected state, which protectionOn reaches
        // and asserts.
        protectionOn();

        crash(new IllegalStateException("boom"));

        // The stored log is passed as the failure message; it starts with the throwable's class
        // name, a colon and its message.
        assertTrue(preferences.getString("log", ""), preferences.getString("log", "").startsWith("java.lang.IllegalStateException: boom"));
        Notification crashed = notificationManager().getNotification(107);
        assertNotNull(crashed);
        assertEquals(app.getString(R.string.notification_crashed_title_1s, app.getString(R.string.app_name)),
                shadowOf(crashed).getContentTitle());
        // Tapping the notification opens the main screen, read from the pending intent's saved
        // intent.
        assertEquals(AppListActivity.class.getName(),
                shadowOf(crashed.contentIntent).getSavedIntent().getComponent().getClassName());
        String report = crashReport();
        assertTrue(report, report.contains("CRASH at ") && report.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void crashWhileProtectionIsOffIsKeptButNotNotified() throws Exception {
        Start.launch();

        // An Error rather than an exception: crash throws it as is, and it must reach the same log
        // and report path.
        crash(new OutOfMemoryError("full"));

        assertTrue(preferences.getString("log", "").startsWith("java.lang.OutOfMemoryError: full"));
        // Without protection there is no notification 107, yet the log and the report are still
        // written.
        assertNull(notificationManager().getNotification(107));
        assertTrue(crashReport().contains("java.lang.OutOfMemoryError: full"));
    }

    @Test
    public void anrTraceIsReadAndOfferedByMailInDebuggableBuild() throws Exception {
        // The app's trace and another process's trace, separated by a blank line.
        File traces = traces(OUR_TRACE + "\n" + OTHER_TRACE);
        // A debuggable build, as a debug build's manifest marks it.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The cache may already hold the answer read when the Application was created, before the
        // flag above was set; clearing it makes the app read the flag again.
        ReflectionHelpers.setStaticField(DinoApp.class, "debuggableCache", null);
        Activity activity = Start.launch();

        // The prompt was shown during the launch, because the traces were in place before it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send ANR report?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the positive button run before the started intents are
        // inspected.
        Start.settle();

        Intent chooser;
        // Other activities may have been started first, so started intents are skipped until the
        // chooser turns up.
        do {
            chooser = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the mail intent, which carries the recipients and the attachment.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"anr@reports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment's Uri path is read as a host file path, so the report's text can be
        // checked directly.
        String report = read(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(report, report.contains(OUR_TRACE));
        assertFalse(report, report.contains("org.example.other"));
        // Handling the ANR records a handled time and deletes the traces file it read.
        assertTrue(preferences.getLong("last_anr", 0) > 0);
        assertFalse(traces.exists());
    }

    @Test
    public void onlyTracesAfterTheLastHandledAnrAreKeptAndNotOfferedInReleaseBuild() throws Exception {
        traces(OUR_TRACE + "\n" + LATER_TRACE);
        // Parsed with the trace header's layout so it compares with the stamps: it falls after
        // OUR_TRACE's time and before LATER_TRACE's, so only LATER_TRACE counts as new.
        long handled = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse("2024-03-05 16:00:00").getTime();
        preferences.edit().putLong("last_anr", handled).commit();
        // The debuggable flag is not set here, so this launch behaves as a release build and shows
        // no prompt.
        Start.launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Traces are kept as "anr-" files in the app's files dir; exactly one is expected, holding
        // only the newer block.
        File[] kept = app.getFilesDir().listFiles((dir, name) -> name.startsWith("anr-"));
        assertEquals(1, kept.length);
        String report = read(kept[0]);
        assertTrue(report, report.contains(LATER_TRACE));
        assertFalse(report, report.contains("pid 1234"));
        // Keeping a file without offering it by mail leaves the handled time where it was.
        assertEquals(handled, preferences.getLong("last_anr", 0));
    }

    /** Protection on at home on mobile data, as the main switch and the connectivity receiver leave it. */
    private void protectionOn() throws InterruptedException {
        // Both keys are committed synchronously so the connectivity receiver reads them.
        preferences.edit().putBoolean("enabled", true).putBoolean("enabled_domestic", true).commit();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow is registered for the invalid subscription id as well, so a lookup through
        // that id reaches this manager with mobile data on.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID, telephony);
        shadowOf(telephony).setDataEnabled(true);
        // The connectivity broadcast makes the app work out its state again; settle runs the
        // receiver before the state is asserted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
        assertEquals(DinoApp.ConnectionState.ENABLED_DOMESTIC, ((DinoApp) app).getConnectionState());
    }

    /** Throws the error in a thread of the app; the thread ends once the handlers are done. */
    private static void crash(final Throwable error) throws InterruptedException {
        // A plain thread, so its uncaught throw goes to the default handler that the launch
        // installed.
        Thread worker = new Thread() {
            @Override
            public void run() {
                // run cannot throw checked exceptions, so an Error is thrown as is and anything
                // else is cast to RuntimeException, which a checked exception would fail with
                // ClassCastException.
                if (error instanceof Error) {
                    throw (Error) error;
                }
                throw (RuntimeException) error;
            }
        };
        worker.start();
        // The uncaught handler runs on the dying thread, so join returns only after it is done.
        worker.join();
        // Work the handler posted, such as the notification, runs here.
        Start.settle();
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The one crash report waiting in the report folder. */
    private String crashReport() throws Exception {
        // Exactly one report is expected, so each test's crash must write one file and no more.
        File[] reports = new File(app.getFilesDir(), "crash_reports").listFiles((dir, name) -> name.endsWith(".report"));
        assertEquals(1, reports.length);
        return read(reports[0]);
    }

    /** The ANR traces file, where the setting points the app. */
    private static File traces(String text) throws Exception {
        // A host temp file outside the app's data; the app finds it only through the system
        // property.
        File traces = File.createTempFile("traces", ".txt");
        Files.write(traces.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("anr.traces", traces.getPath());
        return traces;
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8, matching how traces writes the file.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
