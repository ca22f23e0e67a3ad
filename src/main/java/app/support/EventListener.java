package app.support;

/**
 * Two callbacks: onError receives the failure as an Event, and onDone takes no arguments.
 */
public interface EventListener {

    void onError(Event event);

    void onDone();

}
