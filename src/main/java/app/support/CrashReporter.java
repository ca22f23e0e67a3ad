/*
 * A single start-up hook; initializeCrashlytics may throw any exception back to its caller.
 */
package app.support;

/**
 * Crash reporting as CrashlyticsInitializer starts it.
 */
interface CrashReporter {
    void initializeCrashlytics() throws Exception;
}
