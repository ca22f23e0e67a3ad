/*
 * Manages the report files of one folder for TraceLog. flush hands the kept events to the store,
 * prepare trims old reports, and execute uploads whatever remains, deleting each report the
 * service accepts. execute first evaluates two checks against owner.settings. If the feature gate
 * fails it returns quietly; if the activity check fails it marks the job cancelled.
 */
package app.support;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import crashreporting.ReportService;

/**
 * The report folder's work: writing the kept events as a report (flush), keeping at most
 * MAX_REPORTS reports (prepare) and sending them to the reporting service, oldest first, deleting
 * each one it takes (execute). Cancelled when the user declines sending.
 */
final class BackgroundJob {
    static final int MAX_REPORTS = 8;

    /**
     * Set by execute when the activity check does not return TRUE; nothing in this class clears it
     * again.
     */
    final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final TraceLog owner;
    private final File folder;
    private final CrashEventStore store;
    final ReportService service;

    BackgroundJob(TraceLog owner, File folder, CrashEventStore store, ReportService service) {
        this.owner = owner;
        this.folder = folder;
        this.store = store;
        this.service = service;
    }

    private File[] reports() {
        // listFiles gives null when the folder is missing or unreadable, and that becomes an empty
        // list.
        File[] files = folder.listFiles(new PatternFilenameFilter());
        return files == null ? new File[0] : files;
    }

    /** Names of the reports waiting to be sent, newest first. */
    String[] getPending() {
        File[] files = reports();
        Arrays.sort(files, new FileNameReverseComparator());
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    void flush() throws IOException {
        store.flush();
    }

    /** Deletes the oldest reports beyond MAX_REPORTS. */
    void prepare() {
        File[] files = reports();
        Arrays.sort(files, new FileAgeComparator());
        // With 10 reports, i runs over 0 and 1, deleting the two oldest and keeping 8. With 8 or
        // fewer, the loop does not run.
        for (int i = 0; i < files.length - MAX_REPORTS; i++) {
            new ReportFile(files[i]).deleteReport();
        }
    }

    void execute() throws IOException {
        // Only a TRUE result continues; FALSE or null stop here without setting cancelled.
        if (!Boolean.TRUE.equals(new FeatureGateCheck(owner).evaluate(owner.settings))) {
            return;
        }
        if (!Boolean.TRUE.equals(new ActiveActivityCheck(owner).evaluate(owner.settings))) {
            cancelled.set(true);
            return;
        }
        File[] files = reports();
        Arrays.sort(files, new FileNameComparator());
        for (File file : files) {
            ReportFile report = new ReportFile(file);
            // Each report is read whole into memory, with its length cast to int.
            byte[] body = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(body);
            } finally {
                // The file is closed even when reading fails. The IOException then ends the loop,
                // and the remaining reports stay for a later run.
                in.close();
            }
            // A report the service refuses is kept and tried again on the next execute.
            if (service.upload(file.getName(), body, report.customData)) {
                report.deleteReport();
            }
        }
    }
}
