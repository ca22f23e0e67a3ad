/*
 * Declares how a service configuration is requested: a caller sets a ServiceListener and starts a
 * fetch, and the listener receives either the configuration or the IOException that stopped it.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;

/**
 * Fetches a service's configuration for MpActivity and reports on the main thread.
 */
public interface ServiceFetcher {
    interface ServiceListener {
        void onServiceFetched(ServiceConfig service);
        void onServiceFetchFailure(IOException e);
    }

    void setListener(ServiceListener listener);
    void startFetching(Context context, String serviceId, String appSecret);
}
