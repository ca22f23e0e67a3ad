/*
 * Drives the future-payment activity under Robolectric through its delayed hand-off to login, the
 * login and consent results it passes on, an already expired request, and bad setups; it also
 * clicks through the consent screen's links and agree button. Each flow test binds the payment
 * service with PaymentLoginTest.bindService before starting the activity. setUp clears the shared
 * SessionState request, so a grant left by one test cannot change how the next one starts. Work
 * posted to the main thread runs only when the main looper is idled, so the tests idle it after
 * every step and poll while real time passes.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;
import com.paypal.android.sdk.payments.FuturePaymentInfoActivity;
import com.paypal.android.sdk.payments.LoginActivity;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** F2: the future-payment connection with its one-second watcher, and the consent screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FuturePaymentTest {

    @Before
    public void setUp() {
        // SessionState is one instance for the whole process, so without this reset the expired
        // grant from expiredRequestLogsInAtOnce would make later starts skip the one-second wait.
        SessionState.getInstance().request = null;
    }

    private static PayPalFuturePaymentActivity start() {
        // setup() runs create, start and resume in order.
        PayPalFuturePaymentActivity activity = Robolectric.buildActivity(PayPalFuturePaymentActivity.class).setup().get();
        // Idling runs the messages those callbacks posted before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls up to 50 times with 100 ms sleeps, giving the activity about five seconds of real time
     * to start another screen, and returns null if it never does.
     */
    private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 50; i++) {
            // The main looper is idled on every pass so that messages posted from other threads
            // since the last pass actually run; sleeping alone would not deliver them.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void connectionWaitsASecondThenLogsIn() throws InterruptedException {
        PaymentLoginTest.bindService("<YOUR_CLIENT_ID>");
        long started = System.currentTimeMillis();
        PayPalFuturePaymentActivity activity = start();
        // Nothing is launched during setup itself, which shows the login screen is not started
        // synchronously.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        Intent login = waitForStartedActivity(activity);
        // The 900 ms bound rather than 1000 leaves room for timer granularity while still showing
        // the activity waited about a second.
        assertTrue(System.currentTimeMillis() - started >= 900);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Reporting RESULT_OK for the login intent moves the activity on to the consent screen,
        // which is read straight away without polling.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FuturePaymentConsentActivity.class.getName(), consent.getComponent().getClassName());
        // The consent result carries the authorization extra; the activity then ends the flow with
        // RESULT_OK and finishes.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION, "code"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentAgreesOnceAndOpensItsLinks() {
        Intent intent = new Intent().putExtra(FuturePaymentConsentActivity.EXTRA_MERCHANT_PRIVACY_URL, "https://shop.example/privacy");
        FuturePaymentConsentActivity activity = Robolectric.buildActivity(FuturePaymentConsentActivity.class, intent).setup().get();
        // The content frame's first child is the consent layout; by index, child 1 and child 2
        // open web links, child 3 opens the info screen and child 4 is the agree button.
        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        ShadowActivity shadow = shadowOf(activity);

        layout.getChildAt(1).performClick();
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));
        layout.getChildAt(2).performClick();
        // The merchant's privacy link is opened exactly as it was passed in the intent extra.
        assertEquals("https://shop.example/privacy", shadow.getNextStartedActivity().getDataString());
        layout.getChildAt(3).performClick();
        assertEquals(FuturePaymentInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        View agree = layout.getChildAt(4);
        agree.performClick();
        // After one click the agree button is disabled, so a second click cannot send a second
        // result.
        assertFalse(agree.isEnabled());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertNotNull(shadow.getResultIntent().getStringExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION));

        // The info screen is built on its own, and the second child of its layout closes it.
        FuturePaymentInfoActivity info = Robolectric.buildActivity(FuturePaymentInfoActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void expiredRequestLogsInAtOnce() {
        PaymentLoginTest.bindService("<YOUR_CLIENT_ID>");
        // A grant that expired one millisecond ago makes the activity start login at once with no
        // wait, so a single read of the next started activity is enough.
        SessionState.getInstance().request = new SessionState.Grant(System.currentTimeMillis() - 1);
        PayPalFuturePaymentActivity activity = start();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badSetupEndsTheFlow() {
        // No configuration: the service state is invalid.
        PaymentLoginTest.bindService(null).ˋ = null;
        // Clearing that field of the freshly bound service leaves the activity with no
        // configuration, so it ends the flow immediately.
        PayPalFuturePaymentActivity noConfig = start();
        // Both invalid setups end with result code 2 rather than RESULT_OK or RESULT_CANCELED.
        assertEquals(2, shadowOf(noConfig).getResultCode());
        assertTrue(noConfig.isFinishing());

        // A configuration without a client id is invalid.
        PaymentLoginTest.bindService("");
        // An empty client id counts as invalid in the same way as a missing configuration.
        assertEquals(2, shadowOf(start()).getResultCode());

        // A failure reported by the service cancels with its code.
        PaymentLoginTest.bindService("<YOUR_CLIENT_ID>");
        PayPalFuturePaymentActivity activity = start();
        // Sending an error event to the listener that ˊ returns for this activity makes it cancel
        // and copy the event's code into the "error" extra.
        PayPalFuturePaymentActivity.ˊ(activity).onError(new Event("invalid_client"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("invalid_client", shadowOf(activity).getResultIntent().getStringExtra("error"));
    }
}
