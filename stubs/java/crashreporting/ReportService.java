package crashreporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-reporting service, which is outside the project: it takes every report
 * uploaded to it and keeps the names in memory, in the order received.
 */
public final class ReportService {
    public final List<String> received = new ArrayList<String>();

    /** Returns whether the service took the report. */
    public synchronized boolean upload(String name, byte[] body, Map<String, String> customData) {
        received.add(name);
        return true;
    }
}
