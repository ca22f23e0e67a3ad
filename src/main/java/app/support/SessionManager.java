/*
 * Process-wide session holder. It lazily creates a random UUID session id and a start time, and
 * treats the session as valid while the elapsed time is within a settable timeout. Every method
 * locks the class, so readers never see an id and a start time from different sessions.
 */
package app.support;

import java.util.UUID;

public final class SessionManager {
    private static String sessionId = null;
    private static long sessionStart = 0;
    /**
     * The timeout starts at 0, so until setTimeout is called a session counts as valid only within
     * the millisecond it started.
     */
    private static long sessionTimeout = 0;

    public static synchronized void resetSession() {
        sessionId = UUID.randomUUID().toString();
        sessionStart = System.currentTimeMillis();
    }

    public static synchronized void setTimeout(long timeout) {
        sessionTimeout = timeout;
    }

    public static synchronized String getSessionId() {
        if (sessionId == null) {
            resetSession();
        }

        return sessionId;
    }

    public static synchronized boolean isSessionValid() {
        // This may start a new session, in which case the difference is 0 and the check returns
        // true. An expired session is not reset here; only resetSession renews it.
        long timeDifference = System.currentTimeMillis() - getSessionStart();
        return timeDifference <= sessionTimeout;
    }

    private static synchronized long getSessionStart() {
        if (sessionStart == 0) {
            resetSession();
        }

        return sessionStart;
    }
}
