/*
 * Each fetch outcome logs its own event and then ends the statistics session, so the session
 * closes whether the fetch succeeds or fails.
 */
package mobilepayment;

import java.io.IOException;

import android.content.Context;

import mp.lib.model.ServiceConfig;
import mp.lib.model.ServiceFetcher;

/**
 * Ends the statistics session that MpUtils.fetchPaymentData started, once the fetch is over.
 */
class PaymentDataListener implements ServiceFetcher.ServiceListener {
    final Context context;

    PaymentDataListener(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceFetched(ServiceConfig service) {
        Statistics.addEvent("fetchPaymentDataFinished");
        // The event is added first, so it is recorded before the session ends.
        Statistics.endSession(context);
    }

    @Override
    public void onServiceFetchFailure(IOException e) {
        Statistics.addEvent("fetchPaymentDataFailed");
        Statistics.endSession(context);
    }
}
