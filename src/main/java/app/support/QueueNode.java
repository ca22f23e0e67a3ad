/*
 * Carries one pending delivery fixed at construction; only next can change, to link the node to
 * the one after it.
 */
package app.support;

/**
 * A delivery waiting in a MessageQueue: the event for a subscriber's method; next links the queue.
 */
final class QueueNode {
    final Object event;
    final Object subscriber;
    final MethodKey method;
    QueueNode next;

    QueueNode(Object event, Object subscriber, MethodKey method) {
        this.event = event;
        this.subscriber = subscriber;
        this.method = method;
    }
}
