/*
 * Hands the stored error to whatever listener MpService holds when this runs; with no listener
 * attached, the error is dropped.
 */
package mobilepayment;

import payment.lib.FetchException;

/**
 * Reports a failed payment step to the service's listener, on the main thread.
 */
class FetchErrorRunnable implements Runnable {
    final MpService service;
    final FetchException error;

    FetchErrorRunnable(MpService service, FetchException error) {
        this.service = service;
        this.error = error;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.showFetchError(error);
        }
    }
}
