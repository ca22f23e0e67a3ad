/*
 * An immutable result of event-bus work that carries the bus, any throwable, the payload and an
 * extra value given as local, all in public final fields.
 */
package app.support;

public final class Outcome {
    public final EventBus2 eventBus;
    public final Throwable throwable;
    public final Object payload;
    public final Object extra;

    public Outcome(EventBus2 bus, Throwable throwable, Object payload, Object local) {
        this.eventBus = bus;
        this.throwable = throwable;
        this.payload = payload;
        this.extra = local;
    }
}
