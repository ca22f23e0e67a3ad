/*
 * Timer task that, on each run, counts the run on a shared RequestState, queues a UsageEvent built
 * from that state, and starts sending when fewer than three requests are running.
 */
package app.support;

import java.util.TimerTask;

final class FlushTask
extends TimerTask {
    FlushTask(RequestState requestState) {
        this.state = requestState;
    }

    @Override
    public final void run() {
        // The run count lives on the shared state rather than on the task.
        this.state.timerRuns = 1 + this.state.timerRuns;
        // The event is built from the state's current values, so changes made to the state between
        // runs appear in later events.
        UsageEvent event = new UsageEvent(this.state.host, this.state.eventName, this.state.eventData);
        if (RequestQueue.instance == null) {
            RequestQueue.instance = new RequestQueue();
        }
        RequestQueue queue = RequestQueue.instance;
        queue.pending.add(event);
        // Start another request only while fewer than three are running
        if (queue.running.size() < 3) {
            queue.startNext();
        }
    }

    private RequestState state;
}
