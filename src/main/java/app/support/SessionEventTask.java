/*
 * Records one crash session event on a worker thread. It writes the event to the session's event
 * store and flushes the store when asked.
 */
package app.support;

public final class SessionEventTask implements Runnable {
    private CrashInfo session;
    private CrashEvent event;
    private boolean flushAfter;

    public SessionEventTask(CrashInfo _session, CrashEvent _event, boolean _flushAfter) {
        session = _session;
        event = _event;
        flushAfter = _flushAfter;
    }

    @Override
    public final  void run() {
        try {
            session.eventStore.record(event);
            // Flushing is optional, so several events can be recorded before they are written out
            // together.
            if (flushAfter)
                session.eventStore.flush();
        }
        catch (Exception e) {
            // Any failure in recording or flushing is logged and swallowed, so the worker thread
            // is not ended.
            Logger.error("Crashlytics failed to record session event.");
        }
    }
}
