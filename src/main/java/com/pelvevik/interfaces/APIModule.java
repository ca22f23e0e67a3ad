/*
 * Declares two asynchronous Retrofit POST calls with JSON bodies. Posting UserHashes to /inventory
 * yields a Product list, and posting a VerifyPurchase to /verify yields a VerifyPurchase back;
 * both results arrive through the Callback.
 */
package com.pelvevik.interfaces;

import com.pelvevik.models.Product;
import com.pelvevik.models.UserHashes;
import com.pelvevik.models.VerifyPurchase;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface APIModule {

	@Headers({"Accept: application/json", "User-Agent: Roaming-App"})
	@POST("/inventory")
	void getInventory(@Body UserHashes userHash, Callback<List<Product>> callback);
	
	@Headers({"Accept: application/json", "User-Agent: Roaming-App"})
	@POST("/verify")
	void verifyIAP(@Body VerifyPurchase verifyPurchase, Callback<VerifyPurchase> callback);
	
}
