/*
 * Tests the event bus's message queue and method keys: nodes enqueued on one thread come out in
 * order on another through poll's timed wait, and keys compare by event type alone.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.ThreadMode;

public class EventQueueTest {

    /**
     * Two onEvent overloads let key() find one method per event type.
     */
    public static class Subscriber {
        final List<Object> received = new ArrayList<>();

        public void onEvent(String event) {
            received.add(event);
        }

        public void onEvent(Integer event) {
            received.add(event);
        }
    }

    /**
     * Looks up the public onEvent that takes eventType by reflection and pairs it with the mode.
     */
    private static MethodKey key(Class<?> eventType, ThreadMode mode) throws NoSuchMethodException {
        return new MethodKey(Subscriber.class.getMethod("onEvent", eventType), mode, eventType);
    }

    @Test
    public void eventsQueuedOnOneThreadAreDeliveredInOrderOnAnother() throws Exception {
        Subscriber subscriber = new Subscriber();
        MessageQueue queue = new MessageQueue();
        MethodKey text = key(String.class, ThreadMode.BackgroundThread);
        MethodKey number = key(Integer.class, ThreadMode.BackgroundThread);
        Thread poster = new Thread(() -> {
            queue.enqueue(new QueueNode("a", subscriber, text));
            queue.enqueue(new QueueNode(2, subscriber, number));
            queue.enqueue(new QueueNode("c", subscriber, text));
        });
        poster.start();
        // Each poll waits up to 2000 ms for the poster thread; invoking the stored method on the
        // stored subscriber is the delivery, so received shows queue order.
        for (int i = 0; i < 3; i++) {
            QueueNode node = queue.poll(2000);
            node.method.method.invoke(node.subscriber, node.event);
        }
        assertEquals(Arrays.asList("a", 2, "c"), subscriber.received);
        // Once drained, both dequeue and a short poll return null.
        assertNull(queue.dequeue());
        assertNull(queue.poll(10));
    }

    @Test
    public void keysTellMethodsApartByEventTypeOnly() throws Exception {
        // Thread mode has no effect on equality, and hash codes agree: three keys over two event
        // types make a two-element set.
        assertEquals(key(String.class, ThreadMode.MainThread), key(String.class, ThreadMode.Async));
        assertNotEquals(key(String.class, ThreadMode.MainThread), key(Integer.class, ThreadMode.MainThread));
        assertEquals(2, new HashSet<>(Arrays.asList(key(String.class, ThreadMode.PostThread),
                key(String.class, ThreadMode.PostThread), key(Integer.class, ThreadMode.PostThread))).size());
        assertThrows(NullPointerException.class, () -> new MessageQueue().enqueue(null));
    }
}
