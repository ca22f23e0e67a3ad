/*
 * Parses one billing-service purchase out of its signed JSON and keeps the raw data and signature
 * next to the SKU and token read from it.
 */
package support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store's billing service reports it: its signed purchase data (JSON)
 * and the store's signature of that data, which the app's server checks.
 */
public class Purchase {
    public final String sku;
    public final String token;
    public final String signature;
    public final String signedData;

    /**
     * Throws JSONException if the data isn't a JSON object or lacks productId or purchaseToken.
     */
    public Purchase(String signedData, String signature) throws JSONException {
        JSONObject data = new JSONObject(signedData);
        this.sku = data.getString("productId");
        this.token = data.getString("purchaseToken");
        this.signature = signature;
        this.signedData = signedData;
    }

    @Override
    public String toString() {
        return "Purchase(" + signedData + ")";
    }
}
