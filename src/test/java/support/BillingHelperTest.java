/*
 * Tests BillingHelper against the billing service that BillingStandIns registers. Setup binds that
 * service, then queries and purchase flows run, and their callbacks store results in fields for
 * the asserts. The service's paid SKUs are static, so setUp clears them before making a new
 * helper. Work is driven by idling the main looper, using idleUntil for results that need more
 * than one pass, and every flow is expected to leave asyncInProgress false once it reports.
 */
package support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.CheckoutActivity;
import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import app.support.PurchaseFlow;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingHelperTest {
    /**
     * handleActivityResult is expected to claim only this request code, as the REQUEST + 1 call
     * shows.
     */
    private static final int REQUEST = 10001;
    private BillingHelper helper;
    private BillingResult setupResult;
    private Inventory inventory;
    private BillingResult purchaseResult;
    private Purchase purchase;
    private final PurchaseFlow.PurchaseListener purchaseListener = (result, purchase) -> {
        purchaseResult = result;
        this.purchase = purchase;
    };

    /** Runs the main looper until done, for at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            // Sleeping 10 ms between idle passes gives work on other threads time to post back to
            // the main looper.
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition met right at the deadline still passes,
        // and a timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUp() {
        BillingStandIns.install(RuntimeEnvironment.getApplication());
        InAppBillingService.reset();
        helper = new BillingHelper(RuntimeEnvironment.getApplication(), new BillingHelper.Options());
    }

    private void startSetup() {
        helper.startSetup(result -> setupResult = result);
        // One idle pass delivers the bind callback, which sets setupResult.
        shadowOf(getMainLooper()).idle();
    }

    private void queryInventory() throws InterruptedException {
        // Cleared so that the wait below sees this query's result, not the previous one.
        inventory = null;
        helper.queryInventoryAsync(true, null, null, result -> inventory = result);
        idleUntil(() -> inventory != null);
        assertFalse(helper.asyncInProgress);
    }

    @Test
    public void setupBindsTheStoreService() {
        startSetup();
        assertEquals(0, setupResult.response);
        helper.checkSetupDone("queryInventory");
    }

    @Test
    public void setupFailsWithoutTheStoreService() {
        // Making the store's bind action unbindable gives setup response 3; a query must then
        // throw IllegalStateException without leaving asyncInProgress set.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        startSetup();
        assertEquals(3, setupResult.response);
        try {
            helper.queryInventoryAsync(true, null, null, result -> inventory = result);
            fail("queried without setup");
        } catch (IllegalStateException expected) {
            assertFalse(helper.asyncInProgress);
        }
    }

    @Test
    public void inventoryHoldsOnlyPaidPurchases() throws InterruptedException {
        startSetup();
        queryInventory();
        assertTrue(inventory.purchases.isEmpty());
        // Paying between two queries shows that the inventory follows the service's paid SKUs; the
        // signed data is the purchase JSON, which holds its token.
        InAppBillingService.pay(Sku.PREMIUM.id);
        queryInventory();
        Purchase premium = inventory.purchases.get(Sku.PREMIUM.id);
        assertEquals(Sku.PREMIUM.id, premium.sku);
        assertTrue(premium.signedData.contains(premium.token));
    }

    @Test
    public void unpaidPurchaseIsNotCompleted() {
        startSetup();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The service answers 4 for an unpaid SKU, so the listener is called at once with no
        // purchase and no checkout is launched.
        helper.launchPurchaseFlow(activity, Sku.PREMIUM.id, REQUEST, purchaseListener, null);
        assertEquals(4, purchaseResult.responseCode);
        assertNull(purchase);
        assertFalse(helper.asyncInProgress);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void paidPurchaseCompletesThroughTheCheckout() {
        InAppBillingService.pay(Sku.PREMIUM.id);
        startSetup();
        Activity activity = Robolectric.setupActivity(Activity.class);
        helper.launchPurchaseFlow(activity, Sku.PREMIUM.id, REQUEST, purchaseListener, null);
        assertTrue(helper.asyncInProgress);
        // Robolectric records the PendingIntent launch as the next started activity; building
        // CheckoutActivity from it yields the result that goes back to the helper.
        Intent checkout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity store = shadowOf(Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get());

        assertFalse(helper.handleActivityResult(REQUEST + 1, store.getResultCode(), store.getResultIntent()));
        assertTrue(helper.handleActivityResult(REQUEST, store.getResultCode(), store.getResultIntent()));
        assertEquals(0, purchaseResult.responseCode);
        assertEquals(Sku.PREMIUM.id, purchase.sku);
        assertFalse(helper.asyncInProgress);
    }

    @Test
    public void cancelledCheckoutGivesNoPurchase() {
        InAppBillingService.pay(Sku.PREMIUM.id);
        startSetup();
        helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), Sku.PREMIUM.id, REQUEST,
                purchaseListener, null);
        // A cancelled result is still claimed (true) and reported as -1005 with no purchase.
        assertTrue(helper.handleActivityResult(REQUEST, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(-1005, purchaseResult.responseCode);
        assertNull(purchase);
        assertFalse(helper.asyncInProgress);
    }
}
