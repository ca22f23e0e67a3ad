/*
 * A switchable wrapper around android.util.Log that writes at four levels under one tag. Every
 * write checks a single static flag, which starts as false. The two instance fields point to the
 * same object, and the older-style method names simply forward to debug, info, warn and error.
 */
package payment.lib;

import android.util.Log;

/**
 * The library's log. Messages go to android.util.Log under the tag "payment" once logging is
 * enabled (MpUtils.setLoggingEnabled); until then nothing is written. The methods are static;
 * the callers also reach them through the shared instance, as Logger.instance or Logger.log.
 */
public class Logger {
    public static final Logger instance = new Logger();
    /**
     * The same object as instance; both names exist only so callers can reach the static methods
     * through either.
     */
    public static final Logger log = instance;

    private static final String TAG = "payment";
    /**
     * Static and shared by all callers; no message is written until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void debug(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void info(String message, Throwable t) {
        if (enabled) Log.i(TAG, message, t);
    }

    public static void warn(String message) {
        if (enabled) Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        if (enabled) Log.w(TAG, message, t);
    }

    public static void error(String message) {
        if (enabled) Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        if (enabled) Log.e(TAG, message, t);
    }

    /**
     * Aliases: log maps to debug, logMessage to info, logWarning to warn, and logError to error.
     */
    public static void log(String message) { debug(message); }
    public static void logMessage(String message) { info(message); }
    public static void logMessage(String message, Throwable t) { info(message, t); }
    public static void logWarning(String message) { warn(message); }
    public static void logWarning(String message, Throwable t) { warn(message, t); }
    public static void logError(String message) { error(message); }
    /**
     * String.valueOf lets a null throwable log the text "null" instead of throwing.
     */
    public static void logException(Throwable t) { error(String.valueOf(t), t); }
}
