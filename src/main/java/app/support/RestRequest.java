/*
 * Holds the state a request picks up as it moves through the REST client. RequestDispatcher sends
 * it while body and error are both null, and hands it to callback once either is set.
 */
package app.support;

/**
 * A request of the REST client on its way: queued, sent, answered (body and debug id, or an
 * error), and handed to its callback, which hears of it on the main thread.
 */
public abstract class RestRequest {
    public String body;
    public String debugId;
    public ParseError error;
    public ResultSink callback;
    public boolean canceled;
    public long touchedAt;

    public boolean isCanceled() {
        return canceled;
    }

    /** Notes when the request last moved on. */
    public void touch() {
        // Wall-clock milliseconds, so a change of the device clock shifts it.
        touchedAt = System.currentTimeMillis();
    }

    /** A short line naming the request, for the log. */
    public abstract String describe();

    /** Reads the answer body. */
    public abstract void parse() throws Exception;
}
