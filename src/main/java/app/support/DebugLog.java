/*
 * Writes a tagged message at debug level to the Android system log.
 */
package app.support;

import android.util.Log;

/**
 * Debug logging of the VPN service.
 */
public final class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
