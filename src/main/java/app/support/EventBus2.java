/*
 * Provides one process-wide EventBus subclass instance through two equivalent getters. It also
 * offers a four-argument register that picks sticky or plain registration from its flag and
 * forwards the priority.
 */
package app.support;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus: greenrobot EventBus 2.4, one process-wide instance, with the 2.2-style
 * registration call the app uses. Subscribers declare public onEvent(SomeEvent) methods.
 */
public class EventBus2 extends EventBus {

    /**
     * Created eagerly when the class loads, so getDefault and getInstance always return the same
     * object.
     */
    private static final EventBus2 defaultInstance = new EventBus2();

    /**
     * Name of the subscriber methods. EventBus 2.4 always looks for onEvent, so both names hold
     * that one.
     */
    public final String eventMethodName = "onEvent";
    public final String defaultMethodName = eventMethodName;

    public static EventBus2 getDefault() {
        return defaultInstance;
    }

    public static EventBus2 getInstance() {
        return defaultInstance;
    }

    /**
     * The method name is not used: 2.4 finds the onEvent methods itself.
     */
    public void register(Object subscriber, String methodName, boolean sticky, int priority) {
        // Sticky registration also delivers the latest sticky event of each subscribed type at
        // once. Plain registration receives only events posted later.
        if (sticky) {
            registerSticky(subscriber, priority);
        } else {
            register(subscriber, priority);
        }
    }
}
