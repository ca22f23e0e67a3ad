/*
 * Buffers crash events in memory and log lines in a ByteArchive, then writes them together as one
 * UTF-8 report file. record and keep add to the buffers, and open supplies the archive. flush
 * writes the user tag, then each event, then every logged line, and afterwards empties both
 * buffers. Every method locks the instance, so records and lines from other threads cannot
 * interleave with a flush.
 */
package app.support;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recorded events and the logged lines; flush writes them to a new report file in the
 * report folder, named by a TimeBasedUuid so that names sort by time.
 */
final class CrashEventStore {
    private final File folder;
    private final UserIdentity identity;
    private final List<CrashEvent> events = new ArrayList<CrashEvent>();
    /**
     * Null until open is called. Until then keep drops lines and flush writes an empty log
     * section.
     */
    private ByteArchive log;

    CrashEventStore(File folder, UserIdentity identity) {
        this.folder = folder;
        this.identity = identity;
    }

    synchronized void open(ByteArchive log) {
        this.log = log;
    }

    synchronized void keep(String line) throws IOException {
        if (log != null) {
            // Each line is one UTF-8 entry; flush reads it back using the entry's length.
            log.add(line.getBytes("UTF-8"));
        }
    }

    synchronized void record(CrashEvent event) {
        events.add(event);
    }

    /** Writes the events recorded since the last flush, with the user tag and the log, if there are any. */
    synchronized void flush() throws IOException {
        // Without an event nothing is written, so logged lines wait in the archive for the next
        // flush that has one.
        if (events.isEmpty()) {
            return;
        }
        // Every flush creates a new file, named from a fresh TimeBasedUuid plus the report
        // extension.
        File file = new File(folder, new TimeBasedUuid(identity) + FileNamePatterns.EXTENSION);
        final Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            // The tag is read at flush time, so the tag in force then covers every event in the
            // file.
            out.write("user: " + TraceLog.userTag + "\n");
            for (CrashEvent event : events) {
                out.write("\n" + event.type + " at " + event.timestamp + ": " + event.title + "\n");
                out.write("exception: " + event.exceptionType + ": " + event.message + "\n");
                out.write("in: " + event.className + "." + event.methodName + " (" + event.fileName + ")\n");
                out.write("thread: " + event.threadName + "\n");
                for (Map.Entry<String, String> entry : event.customData.entrySet()) {
                    out.write(entry.getKey() + ": " + entry.getValue() + "\n");
                }
                out.write(event.stackTrace);
            }
            out.write("\nlog:\n");
            if (log != null) {
                log.forEach(new ValueCallback() {
                    @Override
                    public void onValue(SliceInputStream stream, int length) throws IOException {
                        byte[] line = new byte[length];
                        // readFully takes exactly length bytes, the whole entry, or throws if the
                        // slice ends first.
                        new DataInputStream(stream).readFully(line);
                        out.write(new String(line, "UTF-8") + "\n");
                    }
                });
                CrashReporting.getInstance().getLogger().debug("Crashlytics", "Wrote " + file.getName() + " with log " + log);
                // The archive is cleared only after all its lines were written without an
                // exception.
                log.clear();
            }
        } finally {
            out.close();
        }
        // If writing throws, the writer is still closed but the events stay, so the next flush
        // writes them again to a new file.
        events.clear();
    }
}
