/*
 * Groups the listener type that the in-app purchase flow reports its outcome to; the outer
 * interface declares nothing itself.
 */
package app.support;

import support.BillingResult;
import support.Purchase;

/**
 * The in-app purchase flow of {@link support.BillingHelper#launchPurchaseFlow}.
 */
public interface PurchaseFlow {

    /**
     * Called on the main thread when a purchase ends: response 0 with the purchase, or an error
     * with none.
     */
    interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
