/*
 * Sends queued usage events one after another, each on a new thread. startNext moves the first
 * pending event to running; the thread it starts sends the event, drops it from running and calls
 * startNext again, until pending is empty.
 */
package app.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Usage pings waiting and being sent; each runs on a thread of its own and starts the next. */
final class RequestQueue {
    static RequestQueue instance;

    final List<UsageEvent> pending = Collections.synchronizedList(new ArrayList<UsageEvent>());
    final List<UsageEvent> running = Collections.synchronizedList(new ArrayList<UsageEvent>());

    void startNext() {
        final UsageEvent event;
        // A synchronized list's lock is the list itself, so this block also excludes other calls
        // on pending. The move to running happens inside it, so an event is never in neither list.
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            event = pending.remove(0);
            running.add(event);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                event.send();
                running.remove(event);
                startNext();
            }
        }, "RequestQueue").start();
    }
}
