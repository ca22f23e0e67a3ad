/*
 * An immutable holder for one error label, as passed to EventDispatcher.dispatch.
 */
package app.support;

/**
 * A failure reported to an EventListener; the label is the error code, e.g. "invalid_client".
 */
public final class Event {
    public final String label;

    public Event(String label) {
        this.label = label;
    }
}
