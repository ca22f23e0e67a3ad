/*
 * Fetches a service's configuration off the main thread and hands it back on the main thread.
 * startFetching starts a new thread that calls the static fetch. fetch checks airplane mode and
 * connectivity, then runs CachingBundlePoller with a PaymentListener that stores the outcome in
 * one-element arrays, and turns a stored failure or an empty result into an exception. report then
 * posts either the service or the failure to whichever ServiceListener is set when the main-thread
 * runnable runs, so the listener may be swapped or cleared while the fetch is in flight.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import payment.lib.CachingBundlePoller;
import payment.lib.DeviceInfo;
import payment.lib.FetchException;

/**
 * Fetches the service bundle from the payment server on a worker thread, after checking that the
 * device can reach it, and posts the result to its listener on the main thread.
 */
public class PaymentFetcher implements ServiceFetcher {
    /** How CachingBundlePoller reports, on the thread that ran it. */
    public interface PaymentListener {
        void onServiceFetched(ServiceConfig service);
        void onFailure(IOException e);
    }

    /**
     * Bound to the main looper, so report's callbacks run on the UI thread whichever thread
     * finished the fetch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because the worker and main threads read it while setListener may change it; report
     * reads it only at delivery time.
     */
    private volatile ServiceListener listener;

    public PaymentFetcher() {
    }

    public PaymentFetcher(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void startFetching(final Context context, final String serviceId, final String appSecret) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceConfig service = null;
                IOException failure = null;
                // Only IOException is caught, so report gets either the service with a null
                // failure or the failure with a null service.
                try {
                    service = fetch(context, serviceId, appSecret);
                } catch (IOException e) {
                    failure = e;
                }
                report(service, failure);
            }
        }).start();
    }

    /**
     * Fetches the service and returns it, on the calling thread. Airplane mode fails with -72 and
     * a missing network with -74.
     */
    public static ServiceConfig fetch(Context context, String serviceId, String appSecret) throws IOException {
        if (DeviceInfo.isAirplaneModeOn(context)) {
            throw new FetchException(true, -72, "Airplane mode is on");
        }
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new FetchException(true, -74, "No network connection");
        }
        // One-element arrays let the anonymous listener write results back, since captured locals
        // must be final. They are read as soon as the poller's fetch returns, so a listener call
        // that has not happened by then leaves result null and ends in the -2 failure below.
        final ServiceConfig[] result = new ServiceConfig[1];
        final IOException[] failure = new IOException[1];
        new CachingBundlePoller(context).fetch(new PaymentListener() {
            @Override
            public void onServiceFetched(ServiceConfig service) {
                result[0] = service;
            }

            @Override
            public void onFailure(IOException e) {
                failure[0] = e;
            }
        }, serviceId, appSecret, DeviceInfo.getOperatorInfo(context));
        // A reported failure wins over any service that was also reported.
        if (failure[0] != null) {
            throw failure[0];
        }
        // Neither callback delivered data, so the method fails with -2 rather than returning null.
        if (result[0] == null) {
            throw new FetchException(true, -2, "No service data received");
        }
        return result[0];
    }

    private void report(final ServiceConfig service, final IOException failure) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local so a concurrent setListener cannot change it between the
                // null check and the call; with no listener the result is dropped.
                ServiceListener l = listener;
                if (l == null) {
                    return;
                }
                if (failure != null) {
                    l.onServiceFetchFailure(failure);
                } else {
                    l.onServiceFetched(service);
                }
            }
        });
    }
}
