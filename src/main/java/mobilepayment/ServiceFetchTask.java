/*
 * Starts fetching service data for the activity reached through the starter's connection listener,
 * and logs a "Fetching started" statistics event. If the activity has no service fetcher, it
 * finishes the activity with an error instead. Otherwise it marks the activity as fetching and
 * calls startFetching with the activity, service id and app secret. It then adds the operator's
 * MCC and MNC and any stored bundle version to the event parameters, and records the service id as
 * a session parameter.
 */
package mobilepayment;

import android.text.TextUtils;

import java.util.Map;

import payment.lib.DeviceInfo;
import payment.lib.Logger;
import mp.lib.model.ServiceBundle;

class ServiceFetchTask implements Runnable
{
    final ServiceFetchStarter starter;

    ServiceFetchTask(ServiceFetchStarter starter)
    {
        this.starter = starter;
    }

    @Override
    public void run()
    {
        // A null fetcher ends the activity through finishWithError, and nothing is fetched or
        // logged.
        if (starter.connectionListener.activity.serviceFetcher == null)
        {
            Logger.logError(
                    "ServiceFetcher seems to be null in onServiceConnected(), Activity " +
                            "probably lost, aborting ..");
            starter.connectionListener.activity.finishWithError();
            return;
        }
        // This is set before startFetching so that the check in ServiceConnectionListener sees a
        // fetch in progress.
        starter.connectionListener.activity.fetching = true;
        starter.connectionListener.activity.serviceFetcher.startFetching(starter.connectionListener
                                                                        .activity,
                                                           starter.connectionListener
                                                                        .activity.serviceId,
                                                           starter.connectionListener
                                                                        .activity.appSecret);

        Map par = starter.connectionListener.activity.getServiceParams();
        // The operator info is read once and used both for the event parameters and for looking up
        // the stored bundle version.
        final DeviceInfo.OperatorInfo oi = DeviceInfo.getOperatorInfo(starter.connectionListener.activity);
        par.put("mcc", oi.getMcc());
        par.put("mnc", oi.getMnc());
        final String bundleVersion = ServiceBundle.getBundleVersion(starter.connectionListener
                                                                     .activity, starter
                                .connectionListener.activity.serviceId, oi);
        // A null or empty bundle version is left out of the event instead of being logged as
        // blank.
        if (!TextUtils.isEmpty(bundleVersion))
            par.put("bundle version", bundleVersion);
        Statistics.addEvent("Fetching started", par);
        // The id goes into the session info object, so it is sent once with the whole session
        // rather than with a single event. Statistics.addParam drops it with a warning if no
        // session has been started.
        Statistics.addParam("service id", starter.connectionListener.activity.serviceId);
    }
}
