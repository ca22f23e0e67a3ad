/*
 * Holds the report file extension and a pattern that matches a full report file name.
 */
package app.support;

import java.util.regex.Pattern;

/**
 * Report files are named by a TimeBasedUuid plus EXTENSION.
 */
final class FileNamePatterns {
    static final String EXTENSION = ".report";
    /**
     * Matches only upper-case hex in groups of 12, 4, 4 and 12 characters followed by .report, so
     * a lower-case name does not match.
     */
    static final Pattern NAME_PATTERN =
            Pattern.compile("[0-9A-F]{12}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}\\.report");

    private FileNamePatterns() {
    }
}
