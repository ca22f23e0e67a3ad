package app.support;

import java.util.ArrayList;
import java.util.List;

/** The subscriptions of a RequestManager; guard entries with its own lock. */
public final class SubscriptionList {
    public final List<Subscription> entries = new ArrayList<Subscription>();

    /**
     * Offers the request to the targets in turn, after the given delay (0: now); the first target
     * that accepts it takes it.
     */
    static void dispatch(final RestRequest request, long delayMillis, final List<RequestFilter> targets) {
        if (delayMillis > 0) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatch(request, 0L, targets);
                }
            }, delayMillis);
            return;
        }
        for (RequestFilter target : targets) {
            if (target.accept(request)) {
                return;
            }
        }
    }
}
