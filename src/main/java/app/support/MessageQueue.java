/*
 * A thread-safe, singly linked FIFO of QueueNode objects, guarded by the instance monitor. enqueue
 * links a node at the tail and wakes any waiting threads. dequeue takes from the head without
 * blocking, and poll may wait once when the queue is empty before it tries.
 */
package app.support;

final class MessageQueue {
    private QueueNode head;
    private QueueNode tail;

    /**
     * Invariant: head and tail are either both null or both set, and a head without a tail is
     * reported as an IllegalStateException.
     */
    final synchronized void enqueue(QueueNode node) {
        if (node == null) {
            throw new NullPointerException("null cannot be enqueued");
        } else {
            if (this.tail != null) {
                this.tail.next = node;
                this.tail = node;
            } else {
                if (this.head != null) {
                    throw new IllegalStateException("Head present, but no tail");
                }

                this.tail = node;
                this.head = node;
            }

            this.notifyAll();
        }
    }

    /**
     * Returns null when the queue is empty; clearing tail when the last node leaves keeps the
     * head/tail invariant.
     */
    final synchronized QueueNode dequeue() {
        QueueNode first = this.head;
        if (this.head != null) {
            this.head = this.head.next;
            if (this.head == null) {
                this.tail = null;
            }
        }

        return first;
    }

    final synchronized QueueNode poll(int maxMillisToWait) throws InterruptedException {
        if (this.head == null) {
            // Waits once, for at most maxMillisToWait ms (0 waits without limit), so it can still return null
            // after a timeout or a spurious wakeup.
            this.wait(maxMillisToWait);
        }

        return this.dequeue();
    }
}
