package app.support;

/** A target that wants to hear of answered requests. */
public final class Subscription {
    public final PacketFilter target;

    public Subscription(PacketFilter target) {
        this.target = target;
    }
}
