package support;

import java.util.List;

/**
 * The background task of {@link BillingHelper#queryInventoryAsync}, under the name that the app
 * starts it by: queries the owned purchases, ends the helper's async operation, and hands the
 * inventory to the listener on the main thread (not at all if the query fails). The product
 * details that querySkuDetails and the SKU lists ask for are not kept: an {@link Inventory} holds
 * the owned purchases only. Its binary name is that of BillingHelper's fifth anonymous class, so
 * BillingHelper keeps fewer than five of those.
 */
public class BillingHelper$5 implements Runnable {
    private final BillingHelper helper;
    private final Billing.InventoryListener listener;

    public BillingHelper$5(BillingHelper helper, boolean querySkuDetails, List<String> moreItemSkus,
                           List<String> moreSubsSkus, Billing.InventoryListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void run() {
        final Inventory inventory = helper.queryInventory();
        helper.flagEndAsync();
        if (inventory != null) {
            helper.handler.post(() -> listener.onInventoryQueried(inventory));
        }
    }
}
