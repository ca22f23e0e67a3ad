/*
 * Both registrations are global: the bind mapping lives on the Application's shadow and
 * api.endpoint is a JVM system property. install must therefore run before BillingHelper binds, as
 * BillingHelperTest's setUp does.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import example.api.ApiServer;

/**
 * Puts the billing stand-ins (stubs/) into Robolectric's host, before the app binds or calls
 * them: the store's bind intent gets the store stand-in, and the app's server stand-in runs with
 * the setting api.endpoint pointing at it.
 */
public final class BillingStandIns {
    private BillingStandIns() {
    }

    public static void install(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new InAppBillingService(application));
        System.setProperty("api.endpoint", ApiServer.start());
    }
}
