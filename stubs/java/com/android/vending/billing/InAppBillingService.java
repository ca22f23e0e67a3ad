package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the store's in-app billing service (the store app is not here): the binder that
 * the store hands out for its bind intent, behind the store's interface
 * {@link IInAppBillingService}. It answers unpaid: billing is supported, nothing is owned, and a
 * purchase is not completed (the item is unavailable). Only a test's own call to
 * {@link #pay(String)} makes it answer paid for a SKU: the SKU is then owned, and buying it
 * completes through {@link CheckoutActivity}. Purchases are unsigned (the stand-in has no store
 * key). The host (Robolectric) hands it out for the store's bind intent.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    /** The paid SKUs and when they were paid. */
    private static final Map<String, Long> paid = new ConcurrentHashMap<>();

    /** For tests only: the user has paid for this SKU. */
    public static void pay(String sku) {
        paid.put(sku, System.currentTimeMillis());
    }

    /** For tests only: back to unpaid. */
    public static void reset() {
        paid.clear();
    }

    private static String purchaseData(String packageName, String sku, String payload) {
        try {
            return new JSONObject()
                    .put("orderId", "standin." + sku)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", paid.get(sku))
                    .put("purchaseState", 0)
                    .put("developerPayload", payload)
                    .put("purchaseToken", "standin." + packageName + "." + sku)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        // Google Play works the other way round: it gives a buy intent for an item not yet owned
        // and answers 7 for an owned one, while here only a paid SKU gets a buy intent.
        if (!paid.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        // The signature is empty, whereas Google Play sends a signature of the purchase data made
        // with the app's key.
        Intent checkout = new Intent(context, CheckoutActivity.class)
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku, payload))
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                checkout, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String sku : paid.keySet()) {
                data.add(purchaseData(packageName, sku, null));
                signatures.add("");
            }
        }
        Bundle bundle = response(RESULT_OK);
        // Google Play also returns INAPP_PURCHASE_ITEM_LIST with the SKUs; this stub leaves it
        // out.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    // The rest of the interface: the app does not call it, and the stand-in does not offer it.

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String token) {
        // Unlike Google Play, nothing is consumed here: a paid SKU stays owned until reset.
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String payload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String payload, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
