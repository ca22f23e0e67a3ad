/*
 * Runnable that builds one crash event from a CrashInfo's fields, stamps it with the current time,
 * tags it with the session id and records it through that CrashInfo's event store.
 */
package app.support;

import java.util.Collections;

/**
 * Task that records a crash event for the given session.
 */
final class CrashEventTask implements Runnable {

    private CrashInfo info;

    private String sessionId;

    CrashEventTask(CrashInfo info, String sessionId) {
        this.info = info;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Exceptions from building or recording the event are logged and not rethrown to the
        // running thread.
        try {
            info.eventStore.record(new CrashEvent(info.title, info.message,
                info.fileName, info.className, info.methodName, info.stackTrace,
                info.threadName, info.exceptionType, System.currentTimeMillis(),
                EventType.CRASH, Collections.singletonMap("sessionId", sessionId)));
        } catch (Exception ex) {
            Logger.error("Crashlytics failed to record crash event");
        }
    }
}
