/*
 * Runs initServiceFetcher on whatever thread executes it and clears serviceFetcher when that
 * returns false. It then posts ServiceFetchTask to the UI thread in every case, so the task always
 * runs once.
 */
package mobilepayment;

/**
 * Sets up the activity's fetcher off the main thread once MpService is bound, then starts the
 * fetch on the main thread. Without a service id and secret the fetcher is dropped, and
 * ServiceFetchTask ends the activity with the error result.
 */
class ServiceFetchStarter implements Runnable {
    final ServiceConnectionListener connectionListener;

    ServiceFetchStarter(ServiceConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        MpActivity activity = connectionListener.activity;
        if (!activity.initServiceFetcher()) {
            activity.serviceFetcher = null;
        }
        activity.runOnUiThread(new ServiceFetchTask(this));
    }
}
