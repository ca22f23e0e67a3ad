package app.support;

/**
 * Posted on the bus when the user's access (premium or demo) changes.
 */
public final class BusEvent {
}
