/*
 * Holds one shared custom-data map marking a report as empty. singletonMap makes it immutable, and
 * the private constructor keeps the class from being instantiated.
 */
package app.support;

import java.util.Collections;
import java.util.Map;

/**
 * Custom data that marks a report whose file is empty.
 */
final class ReportDefaults {
    static final Map<String, String> EMPTY_REPORT_DATA = Collections.singletonMap("report_empty", "true");

    private ReportDefaults() {
    }
}
