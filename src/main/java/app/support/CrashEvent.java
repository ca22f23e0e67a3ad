/*
 * Immutable bundle of one exception's details as CrashEventStore writes them into a report: where
 * it was thrown, its message, trace, thread and type, plus the time, the event kind and extra
 * key-value pairs.
 */
package app.support;

import java.util.Map;

/**
 * One recorded exception, as written in a report file.
 */
final class CrashEvent {
    final String title;
    final String message;
    final String fileName;
    final String className;
    final String methodName;
    final String stackTrace;
    final String threadName;
    final String exceptionType;
    /**
     * Written into the report as the raw number, without formatting.
     */
    final long timestamp;
    final EventType type;
    /**
     * flush writes each entry as a "key: value" line and iterates this map without a null check,
     * so it must not be null.
     */
    final Map<String, String> customData;

    CrashEvent(String title, String message, String fileName, String className, String methodName,
            String stackTrace, String threadName, String exceptionType, long timestamp, EventType type,
            Map<String, String> customData) {
        this.title = title;
        this.message = message;
        this.fileName = fileName;
        this.className = className;
        this.methodName = methodName;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.exceptionType = exceptionType;
        this.timestamp = timestamp;
        this.type = type;
        this.customData = customData;
    }
}
