/*
 * Exercises the billing binder interface end to end: a proxy over the bound service's binder
 * forwards requests, and the service answers through a registered callback that logs each
 * invocation as a string in calls. Each assertion therefore checks both which callbacks fired and
 * in what order.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tmoney.billing.TMoneyBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingBinderTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Each callback appends one line; onBillingState records only state, amount, total and the
     * item, and copes with a null bundle.
     */
    private final IBillingCallback.BillingCallbackStub callback = new IBillingCallback.BillingCallbackStub() {
        @Override
        public void onConnected() {
            calls.add("connected");
        }

        @Override
        public void onBalance(int balance, Bundle data) {
            calls.add("balance " + balance + " " + data.getString("item"));
        }

        @Override
        public void onBillingState(int state, int b, int c, int amount, String total, Bundle data) {
            calls.add("state " + state + " " + amount + " " + total + " " + (data == null ? null : data.getString("item")));
        }
    };

    @Test
    public void callsThroughTheProxyReachTheServiceAndCallBack() throws Exception {
        IBinder binder = Robolectric.buildService(TMoneyBillingService.class).create().get().onBind(new Intent());
        IBillingService service = new IBillingService.BillingServiceStub.BillingServiceProxy(binder);
        Bundle params = new Bundle();
        params.putString("item", "premium");

        // Registering fires onConnected; the purchase then reports state 0 and the restore reports
        // balance 0, both echoing the item from params.
        assertTrue(service.registerCallback(callback));
        service.requestPurchase(params);
        service.requestRestore(params);
        // The second unregister finds nothing and returns false, and the purchase after it must
        // add no line to calls.
        assertTrue(service.unregisterCallback(callback));
        assertFalse(service.unregisterCallback(callback));
        service.requestPurchase(params);

        assertEquals(List.of("connected", "state 0 0 null premium", "balance 0 premium"), calls);
        assertFalse(service.registerCallback(null));
    }

    @Test
    public void oneWayCallbacksTravelThroughTheCallbackProxy() throws Exception {
        // asInterface on an in-process stub returns that same object rather than a proxy, so the
        // proxy is built by hand to send calls through it.
        assertTrue(IBillingCallback.BillingCallbackStub.asInterface(callback) == callback);
        IBillingCallback proxy = new IBillingCallback.BillingCallbackStub.BillingCallbackProxy(callback);
        proxy.onBillingState(1, 2, 3, 500, "5.00", null);
        Bundle data = new Bundle();
        data.putString("item", "premium");
        proxy.onBalance(7, data);
        assertEquals(List.of("state 1 500 5.00 null", "balance 7 premium"), calls);
    }
}
