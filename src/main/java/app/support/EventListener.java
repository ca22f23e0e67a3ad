package app.support;

/**
 * Two callbacks: onUpdate receives an Event, and onDone takes no arguments.
 */
public interface EventListener {

    void onUpdate(Event event);

    void onDone();

}
