/*
 * Links a flow to the time its timeout is due, and orders entries by that time.
 */
package app.support;

import java.util.Comparator;

/**
 * A flow's entry in the worker's timer queue.
 */
public final class ProtocolHandler {

    public static final Comparator<ProtocolHandler> BY_DEADLINE = new Comparator<ProtocolHandler>() {
        @Override
        public int compare(ProtocolHandler a, ProtocolHandler b) {
            // Long.compare cannot overflow, as subtracting the deadlines could; an entry due at
            // 1000 sorts before one due at 2500.
            return Long.compare(a.deadline, b.deadline);
        }
    };

    Connection target;
    /**
     * Time in ms at which the flow's onTimeout is due.
     */
    long deadline;
}
