package mobilepayment;

import android.text.TextUtils;

import java.util.Map;

import payment.lib.DeviceInfo;
import payment.lib.Logger;
import mp.lib.model.ServiceBundle;

/**
 * Starts fetching the service for the activity's id and secret, then records a "Fetching started"
 * event with operator codes and any cached bundle version.
 */
class ServiceFetchTask implements Runnable
{
    final ServiceFetchStarter connection;

    ServiceFetchTask(ServiceFetchStarter connection)
    {
        this.connection = connection;
    }

    @Override
    public void run()
    {
        // With no fetcher the activity is finished with an error rather than left waiting.
        if (connection.connectionListener.activity.serviceFetcher == null)
        {
            Logger.logError(
                    "ServiceFetcher seems to be null in onServiceConnected(), Activity " +
                            "probably lost, aborting ..");
            connection.connectionListener.activity.finishWithError();
            return;
        }
        // Set before fetching starts so that ServiceConnectionListener does not start a second
        // fetch.
        connection.connectionListener.activity.fetching = true;
        connection.connectionListener.activity.serviceFetcher.startFetching(connection.connectionListener
                                                                        .activity,
                                                           connection.connectionListener
                                                                        .activity.serviceId,
                                                           connection.connectionListener
                                                                        .activity.appSecret);

        Map par = connection.connectionListener.activity.getServiceParams();
        final DeviceInfo.OperatorInfo oi = DeviceInfo.getOperatorInfo(connection.connectionListener.activity);
        par.put("mcc", oi.getMcc());
        par.put("mnc", oi.getMnc());
        final String bundleVersion = ServiceBundle.getBundleVersion(connection.connectionListener
                                                                     .activity, connection
                                .connectionListener.activity.serviceId, oi);
        // An empty or null bundle version is left out of the event.
        if (!TextUtils.isEmpty(bundleVersion))
            par.put("bundle version", bundleVersion);
        Statistics.addEvent("Fetching started", par);
        // Only takes effect while a statistics session is running.
        Statistics.addParam("service id", connection.connectionListener.activity.serviceId);
    }
}
