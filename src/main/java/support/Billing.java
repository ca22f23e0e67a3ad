/*
 * Groups the two callbacks that BillingHelper reports through: the end of setup and the result of
 * an inventory query.
 */
package support;

/**
 * Listeners of {@link BillingHelper}, called on the main thread.
 */
public interface Billing {

    interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    interface InventoryListener {
        void onInventoryQueried(Inventory inventory);
    }
}
