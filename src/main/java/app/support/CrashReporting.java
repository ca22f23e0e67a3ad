/*
 * Eagerly created process-wide singleton that owns one Logger; CrashEventStore uses it to log each
 * report file it writes.
 */
package app.support;

/**
 * Crash reporting's registry; hands out its logger.
 */
final class CrashReporting {
    private static final CrashReporting INSTANCE = new CrashReporting();

    private final Logger logger = new Logger();

    static CrashReporting getInstance() {
        return INSTANCE;
    }

    Logger getLogger() {
        return logger;
    }
}
