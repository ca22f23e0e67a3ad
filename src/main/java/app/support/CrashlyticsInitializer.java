/*
 * Runs crash-reporter setup as a TaskBase task: execute calls the injected reporter's
 * initializeCrashlytics and sends any Exception to the CrashReporting singleton's logger, tagged
 * "Crashlytics", rather than letting it escape.
 */
package app.support;

/**
 * Initializes Crashlytics as a task.
 */
final class CrashlyticsInitializer extends TaskBase {

    private CrashReporter crashReporter;

    CrashlyticsInitializer(CrashReporter crashReporter) {
        this.crashReporter = crashReporter;
    }

    @Override
    public final void execute() {
        try {
            crashReporter.initializeCrashlytics();
        } catch (Exception e) {
            CrashReporting.getInstance()
                    .getLogger()
                    .error(
                            "Crashlytics",
                            "Problem encountered during Crashlytics initialization.",
                            e);
        }
    }
}
