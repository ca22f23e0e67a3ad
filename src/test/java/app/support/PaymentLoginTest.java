/*
 * Tests the login screen inside its activity: its field ids and input types, the help link, a
 * successful login, the error for a blank password, skipping the form when a valid token exists,
 * and how responses waiting in the service reach the screen. bindService creates the payment
 * service with a configuration and registers its binder, so any bind to that service component
 * gets this instance; the other test classes call it too. setUp clears the shared token and binds
 * a new service before each test.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.paypal.android.sdk.payments.LoginActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** F1: the login screen built by LoginView inside its activity, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentLoginTest {

    /** Starts the PayPalService stand-in with the app's kind of configuration and lets bindService reach it. */
    static PayPalService bindService(String clientId) {
        // Two configuration fields are set directly; clientId may be null or empty, which
        // FuturePaymentTest uses to produce an invalid setup.
        PayPalConfiguration configuration = new PayPalConfiguration();
        configuration.ˎ = "mock";
        configuration.ʾ = clientId;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration);
        PayPalService service = Robolectric.buildService(PayPalService.class, intent).create().get();
        // Without this registration Robolectric's bindService would reach nothing; after it, every
        // bind to PayPalService gets the binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PayPalService.class), service.onBind(intent));
        return service;
    }

    private PayPalService service;

    @Before
    public void setUp() {
        // validLoginSkipsTheForm stores a grant in the shared SessionState, so without this reset
        // later tests would also skip the form.
        SessionState.getInstance().token = null;
        service = bindService("<YOUR_CLIENT_ID>");
    }

    private LoginActivity start(Intent intent) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        // Idling after setup runs the work the lifecycle posted before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String alertMessage() {
        // This reads the latest dialog shown anywhere in the test and expects it to be an
        // AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void formLogsInAndHelpOpensPasswordRecovery() {
        LoginActivity activity = start(new Intent());
        EditText email = activity.findViewById(43020);
        EditText password = activity.findViewById(43021);
        View login = activity.findViewById(43023);
        TextView help = activity.findViewById(43024);
        // The password field is a masked text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertTrue(login.isEnabled());
        assertEquals(View.VISIBLE, help.getVisibility());

        help.performClick();
        // Help opens an ACTION_VIEW intent rather than another screen of the flow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        email.setText("user@example.com");
        password.setText("secret");
        login.performClick();
        // Idling delivers the login result so the activity can finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void blankPasswordShowsTheErrorAndKeepsTheForm() {
        LoginActivity activity = start(new Intent());
        ((EditText) activity.findViewById(43020)).setText("user@example.com");
        activity.findViewById(43023).performClick();
        // An email without a password shows the "invalid_user" code and leaves the form open.
        assertEquals("invalid_user", alertMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void validLoginSkipsTheForm() {
        // The grant expires a minute from now, so it is still valid and the activity finishes
        // without showing the form.
        SessionState.getInstance().token = new SessionState.Grant(System.currentTimeMillis() + 60000);
        assertTrue(start(new Intent()).isFinishing());
    }

    @Test
    public void waitingAnswersReachTheScreen() {
        // An expired app authorization (401 invalid_request) retries the login at once.
        service.ˎ = true;
        // A 401 with "invalid_request" makes the activity retry the login and finish straight
        // away.
        service.ˏ = new LoginResponse(service, "invalid_request", 401);
        LoginActivity retried = start(new Intent());
        assertTrue(retried.isFinishing());

        // Any other failure is shown, and the form stays.
        service.ˎ = true;
        service.ˏ = new LoginResponse(service, "server_error", 500);
        // The token is cleared again so the second start follows the form path and not the
        // valid-token path.
        SessionState.getInstance().token = null;
        LoginActivity failed = start(new Intent());
        assertEquals("server_error", alertMessage());
        assertFalse(failed.isFinishing());
    }
}
