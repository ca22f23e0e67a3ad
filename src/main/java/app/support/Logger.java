/*
 * Sends crash reporting's messages to the Android system log. The static error uses a fixed tag,
 * while the instance methods take the caller's tag.
 */
package app.support;

import android.util.Log;

/**
 * Crash reporting's own messages, written to the system log.
 */
final class Logger {
    private static final String TAG = "Crashlytics";

    static void error(String message) {
        Log.e(TAG, message);
    }

    void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
