package app.support;

/**
 * Where the proxy worker reports its connection decisions.
 */
public final class EventDispatcher {

    public static EventBus2 getInstance() {
        return EventBus2.getDefault();
    }
}
