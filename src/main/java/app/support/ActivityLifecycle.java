/*
 * Creates one ActivityTracker when the class loads and always returns that same instance from
 * getTracker.
 */
package app.support;

/**
 * Holds the one ActivityTracker that TraceLog registers with the application.
 */
final class ActivityLifecycle {
    private static final ActivityTracker TRACKER = new ActivityTracker();

    private ActivityLifecycle() {
    }

    static ActivityTracker getTracker() {
        return TRACKER;
    }
}
