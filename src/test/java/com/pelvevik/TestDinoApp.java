/*
 * Runs BillingStandIns.install on this application before DinoApp's own onCreate.
 */
package com.pelvevik;

import support.BillingStandIns;

/**
 * The app as the host starts it: Robolectric creates this in place of the manifest's DinoApp (its
 * Test-prefixed name), so that the billing stand-ins are in the host before DinoApp.onCreate binds
 * and calls them, as the store and the server are there before the app on a device.
 */
public class TestDinoApp extends DinoApp {
    @Override
    public void onCreate() {
        // Must precede super.onCreate.
        BillingStandIns.install(this);
        super.onCreate();
    }
}
