/*
 * Callbacks that a crash-reporting component implements to learn of crashes, setup, clearing,
 * flushing, start and stop.
 */
package app.support;

/**
 * Listener to the events of crash reporting.
 */
interface EventRecorder {
    void onCrash(CrashEvent crashEvent);

    void onSetup(StateBundle settings, String json);

    void onClear();

    void onFlush();

    void onStart();

    void onStop();
}
