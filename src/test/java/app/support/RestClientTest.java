/*
 * Sends requests through RequestManager to a local RestServer and checks what the subscribed
 * parser receives. setUp publishes the server's URL under the server setting before the manager is
 * built. It then subscribes one parser that records every answered request and the thread it ran
 * on. send submits a request and polls until that record fills. Tests read answers in arrival
 * order, and tearDown stops the server.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.paypal.rest.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** F4: requests go through RequestManager to the stand-in server; answers come back parsed on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestClientTest {
    private RestServer server;
    private RequestManager manager;
    /**
     * Filled by the parser in the order answers arrive; send takes them from the front.
     */
    private final List<ApiRequest> answered = new ArrayList<ApiRequest>();
    /**
     * One entry per answer, naming the thread the parser ran on, so a test can check delivery on
     * the main thread.
     */
    private final List<Thread> parsedOn = new ArrayList<Thread>();

    @Before
    public void setUp() throws Exception {
        server = new RestServer();
        // Set before the manager and its SettingsProvider are created below.
        System.setProperty(SettingsProvider.SERVER_SETTING, server.url());
        manager = new RequestManager("sandbox", new ClientInfo("DinoApp/1.0", "1.0"), new SettingsProvider());
        manager.subscriptions.entries.add(new Subscription(new BaseResponseParser() {
            @Override
            public boolean accept(RestRequest request) {
                // Errored requests skip parseEventResponse but are still recorded, so failure
                // tests can read their error and body.
                if (request.error == null) {
                    parseEventResponse(request);
                }
                parsedOn.add(Thread.currentThread());
                answered.add((ApiRequest) request);
                // Returning true for every request lets this single subscription take all answers.
                return true;
            }
        }));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ApiRequest send(RequestOptions options) throws InterruptedException {
        manager.submit(options);
        // Polls up to 100 times at 50 ms, about five seconds. Each round idles the main looper so
        // answers posted to it are delivered, and the loop stops as soon as one answer arrives.
        for (int i = 0; i < 100 && answered.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means nothing came back in time, which is what the tracking case expects.
        return answered.isEmpty() ? null : answered.remove(0);
    }

    @Test
    public void loginAnswerComesBackParsedOnTheMainThread() throws Exception {
        ApiRequest login = send(new RequestOptions(RequestType.LoginRequest, "app-token", "{\"email\":\"a@b.c\",\"password\":\"pw\"}"));
        assertNull(login.error);
        assertFalse(login.result.getString("access_token").isEmpty());
        assertNotNull(login.debugId);
        assertSame(Looper.getMainLooper().getThread(), parsedOn.get(0));
        assertTrue(SessionState.getInstance().lastResponseTime > 0);
    }

    @Test
    public void failuresArriveAsErrors() throws Exception {
        ApiRequest refused = send(new RequestOptions(RequestType.LoginRequest, "app-token", "{\"email\":\"a@b.c\"}"));
        // A login without a password comes back as a communication error whose body carries the
        // server's invalid_user text.
        assertEquals(ErrorCode.SERVER_COMMUNICATION_ERROR, refused.error.code);
        assertTrue(refused.body.contains("invalid_user"));

        ApiRequest noToken = send(new RequestOptions(RequestType.ConsentRequest, null, "{}"));
        assertTrue(noToken.body.contains("invalid_token"));

        // Tracking requests are not waited for.
        RequestOptions tracking = new RequestOptions(RequestType.SiteCatalystRequest, null, null);
        tracking.alternate = true;
        assertNull(send(tracking));

        // With the server stopped the next request cannot connect, yet it still arrives as an
        // answer carrying an error.
        server.stop();
        ApiRequest unreachable = send(new RequestOptions(RequestType.PayPalPaymentRequest, "t", "{}"));
        assertEquals(ErrorCode.SERVER_COMMUNICATION_ERROR, unreachable.error.code);
    }

    /**
     * An empty user agent must make the constructor throw.
     */
    @Test(expected = RuntimeException.class)
    public void userAgentIsRequired() {
        new RequestManager("sandbox", new ClientInfo("", "1.0"), new SettingsProvider());
    }

    @Test
    public void zuluTimesParseAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        // With a default zone hours away from UTC, a parser using the local zone would be off by
        // whole hours. Both values must still match the UTC instants, and the second differs from
        // the first by exactly the 123 ms of parsed fraction.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals(1577872800000L, IsoDateFormat.parseDate("2020-01-01T10:00:00Z").getTime());
            assertEquals(1577872800123L, IsoDateFormat.parseDate("2020-01-01T10:00:00.123Z").getTime());
        } finally {
            // Restored in finally so other tests keep the original default zone.
            TimeZone.setDefault(zone);
        }
    }
}
