/*
 * Drives the app's server interface as a Retrofit RestAdapter builds it, against a local server
 * whose paid state each test controls. Requests are asynchronous: call() passes a callback, waits
 * until it fires, and turns a failure into a thrown RetrofitError, so each test reads as a plain
 * sequence of requests and payments. Every test starts from ApiServer.reset(), checks the unpaid
 * answer first, then pays and checks again.
 */
package com.pelvevik.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvevik.models.Product;
import com.pelvevik.models.UserHashes;
import com.pelvevik.models.VerifyPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import example.api.ApiServer;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import support.BillingHelperTest;
import support.BillingStandIns;
import support.Sku;

/**
 * The app's server calls, as DinoApp.getApi() makes them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class APIModuleTest {
    private APIModule api;

    @Before
    public void setUp() {
        // The billing helpers are installed and the server state is reset before the adapter is
        // built, so no payment from an earlier test carries over.
        BillingStandIns.install(RuntimeEnvironment.getApplication());
        ApiServer.reset();
        // The endpoint comes only from the api.endpoint system property; there is no default here.
        api = new RestAdapter.Builder().setEndpoint(System.getProperty("api.endpoint")).build()
                .create(APIModule.class);
    }

    /**
     * Both callback methods write into the one-element array: the body on success or the error on
     * failure. The wait ends once the slot is non-null, so a success with a null body never ends
     * it.
     */
    private <T> T call(Consumer<Callback<T>> request) throws InterruptedException {
        Object[] answer = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                answer[0] = body;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        });
        BillingHelperTest.idleUntil(() -> answer[0] != null);
        if (answer[0] instanceof RetrofitError) {
            throw (RetrofitError) answer[0];
        }
        @SuppressWarnings("unchecked") T body = (T) answer[0];
        return body;
    }

    @Test
    public void verificationIsRefusedUntilPaid() throws InterruptedException {
        VerifyPurchase purchase = new VerifyPurchase();
        purchase.mSku = Sku.PREMIUM.id;
        purchase.mPurchaseToken = "token";
        purchase.mSignData = "{\"productId\":\"premium\"}";
        purchase.mSignature = "";
        purchase.mTimestamp = 1400000000000L;
        purchase.mEmailHashs = Arrays.asList("hash");
        // Before payment the server answers with a purchase that does not equal the one sent.
        // After the premium SKU is paid, it returns an equal one.
        assertNotEquals(purchase, this.<VerifyPurchase>call(callback -> api.verifyIAP(purchase, callback)));
        ApiServer.pay(Sku.PREMIUM.id);
        assertEquals(purchase, this.<VerifyPurchase>call(callback -> api.verifyIAP(purchase, callback)));
    }

    @Test
    public void inventoryListsNothingUntilPaid() throws InterruptedException {
        UserHashes account = new UserHashes(new String[] {"hash"});
        // The inventory is empty before payment and holds the single premium product afterwards,
        // so the listing follows the paid state.
        assertTrue(this.<List<Product>>call(callback -> api.getInventory(account, callback)).isEmpty());
        ApiServer.pay(Sku.PREMIUM.id);
        List<Product> products = call(callback -> api.getInventory(account, callback));
        assertEquals(Sku.PREMIUM.id, products.get(0).mSku);
        assertEquals("hash", products.get(0).mUserHash);
    }
}
