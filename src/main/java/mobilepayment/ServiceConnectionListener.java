/*
 * Takes the bound payment service and gives it the display string and the activity as its
 * listener. If the activity has no service data yet and no fetch is marked as running, it starts a
 * new thread to fetch it.
 */
package mobilepayment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import payment.lib.Logger;

class ServiceConnectionListener implements ServiceConnection
{
    final MpActivity activity;

    ServiceConnectionListener(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
        // Binders of any other type are ignored, and payService stays unset.
        if (localBinder instanceof MpService.LocalBinder)
        {
            Logger.log.debug("Service bound");
            activity.payService = ((MpService.LocalBinder) localBinder).getService();

            // Without a display string, null is passed instead of an empty map.
            if (activity.displayString != null)
            {
                Map par = new HashMap();
                par.put("display_string", activity.displayString);
                activity.payService.setParams(par);
            } else
            {
                activity.payService.setParams(null);
            }

            activity.payService.setListener(activity);

            // ServiceFetchTask sets the fetching flag when it starts a fetch. While the flag is
            // true, this check keeps another bind from starting a second fetch thread.
            if (activity.service == null)
            {
                if (activity.fetching == false)
                    new Thread(new ServiceFetchStarter(this)).start();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

}
