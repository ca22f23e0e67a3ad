/*
 * Creates a fresh, empty Task queue for each thread on its first get, and the constructor ignores
 * its owner argument.
 */
package app.support;

import java.util.concurrent.ConcurrentLinkedQueue;

// Gives each thread its own queue.
final class QueueThreadLocal extends ThreadLocal<ConcurrentLinkedQueue<Task>> {
	QueueThreadLocal(QueueOwner owner) {}

	@Override
	protected final ConcurrentLinkedQueue<Task> initialValue() {
		return new ConcurrentLinkedQueue<Task>();
	}
}
