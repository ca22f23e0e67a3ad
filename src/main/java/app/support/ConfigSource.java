/*
 * Static front for crash reporting that forwards every call to TraceLog. init starts it,
 * setUserTag sets the tag that later report headers carry, log keeps a line, and report and
 * log(Throwable) record a handled exception. It holds no state of its own, and the private
 * constructor prevents instances.
 */
package app.support;

import android.content.Context;

/**
 * Where the app hands its crashes and logs to crash reporting (TraceLog and its pieces). Calls made
 * before init only go to the system log.
 */
public final class ConfigSource {

    private ConfigSource() {
    }

    /** Starts crash reporting for the app: report folder, crash handler, sending of waiting reports. */
    public static void init(Context context) {
        TraceLog.start(context);
    }

    /** Names the user in the reports written from now on; null for none. */
    public static void setUserTag(String userTag) {
        TraceLog.userTag = userTag;
    }

    /** Keeps a line for the next report. */
    public static void log(String message) {
        TraceLog.log(message);
    }

    /** Records a handled exception, as report does. */
    public static void log(Throwable error) {
        report(error);
    }

    /** Records a handled (non-fatal) exception in a report and sends it. */
    public static void report(Throwable error) {
        TraceLog.report(error);
    }
}
