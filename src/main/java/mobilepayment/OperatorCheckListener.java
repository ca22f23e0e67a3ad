/*
 * Signals a waiting thread through the shared ResultHolder monitor. Success sets the flag before
 * notifying, while failure only notifies and leaves success as it was.
 */
package mobilepayment;

import java.io.IOException;

import mp.lib.model.ServiceConfig;
import mp.lib.model.ServiceFetcher;

/**
 * MpUtils.isSupportedOperator waits on the result holder; a fetched service means the operator is
 * supported, a failure that it is not.
 */
class OperatorCheckListener implements ServiceFetcher.ServiceListener {
    final MpUtils.ResultHolder result;

    OperatorCheckListener(MpUtils.ResultHolder result) {
        this.result = result;
    }

    @Override
    public void onServiceFetched(ServiceConfig service) {
        synchronized (result) {
            result.success = true;
            // notify wakes a single waiter and is not remembered, so a thread that starts waiting
            // after this call is not woken by it.
            result.notify();
        }
    }

    @Override
    public void onServiceFetchFailure(IOException e) {
        synchronized (result) {
            result.notify();
        }
    }
}
