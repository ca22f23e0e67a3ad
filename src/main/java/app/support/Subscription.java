package app.support;

/** A target that wants to hear of answered requests. */
public final class Subscription {
    public final RequestFilter target;

    public Subscription(RequestFilter target) {
        this.target = target;
    }
}
