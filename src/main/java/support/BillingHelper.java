/*
 * Wraps the store's billing service binder. startSetup binds to it and, once connected, checks
 * in-app support and marks the helper as set up; the other calls require that flag.
 * queryInventoryAsync and launchPurchaseFlow each mark an async operation and end it when done, so
 * a second operation started in between throws. The purchase flow starts the store's checkout from
 * an Activity, remembers the request code and listener, and waits for the Activity to pass the
 * result to handleActivityResult. Listeners receive a BillingResult holding either the store's
 * code or a negative code of the helper.
 */
package support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.List;

import app.support.PurchaseFlow;

/**
 * Talks to the store's in-app billing service (version 3) through its binder interface
 * {@link IInAppBillingService}: setup, the owned purchases, and the purchase flow. One
 * asynchronous operation runs at a time ({@link #asyncOperation}, {@link #asyncInProgress}).
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * The billing API version passed to every call to the service.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // Response codes of the store's service
    private static final int RESULT_OK = 0;
    /**
     * Also used here when the service cannot be bound or is not connected.
     */
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own response codes
    private static final int HELPER_REMOTE_EXCEPTION = -1001;
    private static final int HELPER_BAD_RESPONSE = -1002;
    private static final int HELPER_SEND_INTENT_FAILED = -1004;
    private static final int HELPER_USER_CANCELLED = -1005;
    private static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int HELPER_UNKNOWN_ERROR = -1008;

    public static class Options {
        /** How purchases are verified; 1: their signatures are left to the app's server. */
        public int verifyMode;
    }

    /**
     * The name of the running async operation, empty when none is running; it appears in log and
     * error messages.
     */
    public String asyncOperation = "";
    /**
     * True from flagStartAsync until flagEndAsync. The inventory query clears it from its worker
     * thread.
     */
    public boolean asyncInProgress;
    public final Options options;
    /**
     * Posts listener calls to the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Null until the connection comes up, and null again after a disconnect.
     */
    private IInAppBillingService service;
    private boolean setupDone;
    /**
     * The request code of the pending purchase; handleActivityResult matches against it.
     */
    private int purchaseRequestCode;
    /**
     * Non-null only while a checkout is pending. It is cleared before the listener is called, so
     * each result is delivered once.
     */
    private PurchaseFlow.PurchaseListener purchaseListener;

    public BillingHelper(Context context, Options options) {
        // Keeps the application context rather than the caller's, so the helper holds no
        // short-lived Activity.
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items; the listener
     * hears the outcome.
     *
     * @throws IllegalStateException if set up already
     */
    public void startSetup(final Billing.SetupListener listener) {
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // In the success case setup finishes only when the connection arrives, so startSetup
        // returns before the listener is called.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // onServiceConnected runs on the main thread, so the listener hears the support
                // check's result there.
                listener.onSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Drops the binder; setupDone is left as it was.
                service = null;
            }
        };
        // setPackage makes the intent explicit to the store's package. When bindService returns
        // false, the listener hears BILLING_UNAVAILABLE at once.
        if (!context.bindService(new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private BillingResult checkBillingSupported() {
        // Covers a connection that delivered no usable binder.
        if (service == null) {
            return new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            // Any non-zero code from the store becomes the result, and setupDone stays false.
            if (response != RESULT_OK) {
                return new BillingResult(response, "Error checking for billing v3 support.");
            }
        } catch (RemoteException e) {
            return new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // Reached only on an OK response, so setupDone marks a service that supports in-app items.
        setupDone = true;
        logDebug("In-app billing version 3 supported for " + context.getPackageName());
        return new BillingResult(RESULT_OK, "Setup successful.");
    }

    /**
     * Guards the start of each public operation and throws instead of returning a result.
     */
    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) {
        // Only one async operation may run at a time. The message names both operations, for
        // example a purchase started while "refresh inventory" runs.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Queries the owned purchases on a background thread; the listener gets the inventory on the
     * main thread, and is not called if the query fails.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final Billing.InventoryListener listener) {
        checkSetupDone("queryInventory");
        // Checked before flagStartAsync, so a null listener does not leave the busy flag set.
        if (listener == null) {
            throw new IllegalArgumentException("Inventory listener must be not null");
        }
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because getPurchases is a blocking binder call.
                final Inventory inventory = queryInventory();
                // The busy flag is cleared before the result is posted, so the listener may start
                // the next operation.
                flagEndAsync();
                // On failure the listener is not called at all, and the log holds the reason.
                if (inventory != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInventoryQueried(inventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @return the owned in-app purchases, or null if the store's service fails
     */
    Inventory queryInventory() {
        try {
            // Passing a null continuation token reads only the first page of purchases.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(owned);
            if (response != RESULT_OK) {
                logError("getPurchases() failed: response " + response);
                return null;
            }
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Inventory inventory = new Inventory();
            // The two lists run in parallel: item i of the data list is signed by item i of the
            // signature list.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                // Purchases are keyed by SKU, so a second purchase of the same SKU replaces the
                // first.
                inventory.purchases.put(purchase.sku, purchase);
            }
            return inventory;
        } catch (RemoteException | JSONException e) {
            logError("Query inventory failed: " + e);
            return null;
        }
    }

    /**
     * Starts the store's checkout for an in-app item. The activity hands its result to
     * {@link #handleActivityResult}, which tells the listener; if no checkout can start, the
     * listener hears it at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFlow.PurchaseListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        BillingResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the checkout starts, so handleActivityResult can recognise the
                // result.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // The result comes back to the Activity's onActivityResult with this requestCode.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                // On success the async flag stays set until handleActivityResult ends it.
                return;
            }
            result = new BillingResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each caught failure clears the listener and the busy flag, then reports to the listener
        // at once.
        purchaseListener = null;
        logError(result.toString());
        flagEndAsync();
        listener.onPurchaseFinished(result, null);
    }

    /**
     * Hands the checkout's result to the purchase listener.
     *
     * @return false if the result is not the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, leaves the result to other handlers.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFlow.PurchaseListener listener = purchaseListener;
        // Cleared first, so a second delivery of the same result is ignored.
        purchaseListener = null;
        flagEndAsync();
        Purchase purchase = null;
        BillingResult result;
        if (data == null) {
            result = new BillingResult(HELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // getResponseCode treats a missing RESPONSE_CODE as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A purchase needs both the activity result and the store's code to be OK. For
            // example, RESULT_OK with store code 1 falls to the next branch and reports code 1.
            if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new BillingResult(HELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature");
                } else {
                    try {
                        purchase = new Purchase(purchaseData, signature);
                        result = new BillingResult(RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The checkout closed with RESULT_CANCELED, which is reported with the helper's
                // own cancel code.
                result = new BillingResult(HELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        // Only failures are logged.
        if (result.response != RESULT_OK) {
            logError(result.toString());
        }
        // purchase stays null unless the result is OK.
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The store leaves the response code out when it is OK; it may be an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        // Bundle.get returns the raw object, so both Integer and Long pass through Number. A Long
        // 7 gives 7, and a missing code gives 0, which is OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code == null ? RESULT_OK : ((Number) code).intValue();
    }
}
