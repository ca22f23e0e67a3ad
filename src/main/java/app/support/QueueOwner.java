package app.support;

/**
 * Owner of a QueueThreadLocal.
 */
interface QueueOwner {
}
