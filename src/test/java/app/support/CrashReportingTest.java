/*
 * Tests the crash reporter that ConfigSource.init sets up over a real report folder. Uncaught
 * crashes and reported exceptions become report files, which the trace log's background job sends
 * and then deletes, keeps when sending is off or declined, and trims by age. Each test starts a
 * fresh TraceLog with a recording handler as the previous default, and settle() waits on its
 * executor so assertions see finished background work.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportingTest {
    /**
     * Errors the crash handler passes on to the handler that was default before init.
     */
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler systemHandler;
    private TraceLog traceLog;

    @Before
    public void start() throws Exception {
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before init so the handler init sets up chains to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        // Clearing the singleton makes init build a new TraceLog instead of reusing one from an
        // earlier test.
        TraceLog.instance = null;
        ConfigSource.init(RuntimeEnvironment.getApplication());
        traceLog = TraceLog.instance;
        settle();
    }

    @After
    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        TraceLog.instance = null;
    }

    private void settle() throws Exception {
        // Returns once an empty task has run on the executor, so earlier queued work is done as
        // long as tasks run in order.
        traceLog.executor.submit(() -> { }).get();
    }

    private String[] reportNames() {
        // Only names the report filter accepts count; sorting fixes their order for indexed
        // checks.
        String[] names = traceLog.folder.list(new PatternFilenameFilter());
        Arrays.sort(names);
        return names;
    }

    @Test
    public void uncaughtCrashIsWrittenAsReportWithTheLogAndHandedOn() throws Exception {
        ConfigSource.setUserTag("tester");
        ConfigSource.log("opened the main screen");
        IllegalStateException crash = new IllegalStateException("boom");
        // The handler is called directly; with no settle, the report must already be on disk and
        // nothing sent.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        String[] names = reportNames();
        assertEquals(1, names.length);
        String report = new String(Files.readAllBytes(new File(traceLog.folder, names[0]).toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("user: tester"));
        assertTrue(report, report.contains("CRASH at "));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("opened the main screen"));
        assertEquals(Arrays.asList(crash), handedOn);
        assertTrue(traceLog.job.service.received.isEmpty());
    }

    @Test
    public void reportedExceptionIsWrittenThenSentAndDeleted() throws Exception {
        // After settle, the handled report has reached the service and its file is gone.
        ConfigSource.report(new RuntimeException("handled"));
        settle();
        assertEquals(1, traceLog.job.service.received.size());
        assertEquals(0, reportNames().length);
    }

    @Test
    public void reportsLeftByAnEarlierRunAreSentAtTheNextStart() throws Exception {
        // A name shaped like a generated report id, so the filter accepts it and the next init
        // finds and sends it.
        String name = "000000000001-0000-0000-000000000000.report";
        Files.write(new File(traceLog.folder, name).toPath(), new byte[] {1});
        TraceLog.instance = null;
        ConfigSource.init(RuntimeEnvironment.getApplication());
        traceLog = TraceLog.instance;
        settle();
        assertEquals(Arrays.asList(name), traceLog.job.service.received);
    }

    @Test
    public void eachReportNameKeepsItsOwnId() {
        UserIdentity identity = new UserIdentity();
        TimeBasedUuid first = new TimeBasedUuid(identity);
        String name = first.toString();
        // Two ids from one identity differ, while one id prints the same name every time.
        assertFalse(name.equals(new TimeBasedUuid(identity).toString()));
        assertEquals(name, first.toString());
    }

    @Test
    public void reportsAreTrimmedByAgeAndSentOldestNameFirst() throws Exception {
        // Two more files than MAX_REPORTS, named by i in 12-digit hex so name order is index
        // order.
        String[] names = new String[BackgroundJob.MAX_REPORTS + 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format("%012X-0000-0000-000000000000.report", i);
            File file = new File(traceLog.folder, names[i]);
            Files.write(file.toPath(), new byte[] {1});
            // The first two names are the newest files, so trimming by age removes names 2 and 3.
            file.setLastModified(1_000_000L * (i < 2 ? 100 + i : i));
        }
        File other = new File(traceLog.folder, "notes.txt");
        Files.write(other.toPath(), new byte[] {1});

        // Runs one send pass directly on the test thread rather than through the executor.
        new ConditionalTask(traceLog.job).call();

        List<String> expected = new ArrayList<>(Arrays.asList(names));
        // Removing index 2 twice drops names 2 and 3, the trimmed pair; the rest must be sent in
        // name order and deleted, while notes.txt, which the filter rejects, stays.
        expected.remove(2);
        expected.remove(2);
        assertEquals(expected, traceLog.job.service.received);
        assertArrayEquals(new String[0], reportNames());
        assertTrue(other.exists());
    }

    @Test
    public void reportsStayWhileWaitingOrWhenSendingIsOff() throws Exception {
        // With these settings nothing is sent, so the first report is still on disk after settle.
        traceLog.settings = new StateBundle(null, false);
        ConfigSource.report(new RuntimeException("first"));
        settle();
        assertEquals(1, reportNames().length);

        // A report waits, so the next one is kept in memory until the crash writes both.
        ConfigSource.report(new RuntimeException("second"));
        settle();
        assertEquals(1, reportNames().length);
        // The crash writes the held second report together with its own into one new file, the
        // second in sorted order; nothing is sent and the job stays uncancelled.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("third"));
        String[] names = reportNames();
        assertEquals(2, names.length);
        String last = new String(Files.readAllBytes(new File(traceLog.folder, names[1]).toPath()), StandardCharsets.UTF_8);
        assertTrue(last, last.contains("second") && last.contains("third"));
        assertTrue(traceLog.job.service.received.isEmpty());
        assertFalse(traceLog.job.cancelled.get());
    }

    @Test
    public void declinedPromptKeepsTheReportsAndStopsSending() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        traceLog.settings = new StateBundle("Send crash reports?", true);
        ConfigSource.report(new RuntimeException("handled"));
        AlertDialog prompt = null;
        // The dialog appears asynchronously, so this polls up to 500 times, 10 ms apart, idling
        // the main looper until one shows.
        for (int i = 0; i < 500 && prompt == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Send crash reports?", shadowOf(prompt).getMessage().toString());
        // Declining cancels the job; once the looper and executor settle, the report is still on
        // disk and unsent.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertTrue(traceLog.job.cancelled.get());
        assertEquals(1, reportNames().length);
        assertTrue(traceLog.job.service.received.isEmpty());
    }

    @Test
    public void logArchiveWrapsAndDropsItsOldestLines() throws Exception {
        File file = new File(traceLog.folder, "small-log");
        // Capacity 16 + 3 * 16 + 5 = 69 bytes; each line is 12 bytes, and after five lines only
        // the last three remain.
        ByteArchive archive = new ByteArchive(file, 16 + 3 * 16 + 5);
        for (int i = 0; i < 5; i++) {
            archive.add(("line " + i + " .....").getBytes(StandardCharsets.UTF_8));
        }
        List<String> lines = new ArrayList<>();
        // A second archive on the same file with size 0 reads the stored records back; forEach
        // hands over each record as a stream with its length.
        new ByteArchive(file, 0).forEach((stream, length) -> {
            byte[] line = new byte[length];
            new java.io.DataInputStream(stream).readFully(line);
            lines.add(new String(line, StandardCharsets.UTF_8));
        });
        assertEquals(Arrays.asList("line 2 .....", "line 3 .....", "line 4 ....."), lines);
        assertTrue(archive.toString(), archive.toString().endsWith("record lengths=[12, 12, 12]]"));
    }
}
