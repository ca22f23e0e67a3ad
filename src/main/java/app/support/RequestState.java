/*
 * A plain mutable holder with no logic; its fields start as 0 and null.
 */
package app.support;

/** What a FlushTask pings with: the usage server's URL, the event and its data; and how often it ran. */
final class RequestState {
    int timerRuns;
    String host;
    String eventName;
    String eventData;
}
