/*
 * Walks the future-payment flow and prints the visible text of each screen, then sends one consent
 * request through RequestManager to a local RestServer and prints the request and its result.
 * There are no assertions; the printed output is the point. texts collects text from a view tree
 * recursively, and show builds one screen from an intent and prints it. The waits here poll with
 * no upper limit.
 */
package app.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paypal.android.sdk.payments.FuturePaymentConsentActivity;
import com.paypal.android.sdk.payments.LoginActivity;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PaymentMethodActivity;
import com.paypal.rest.RestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's example (mvn -q test -Dtest=PayPalExample): the future-payment flow with the app's
 * configuration ("mock", "<YOUR_CLIENT_ID>", as DinoApp.paypalConfig), its login and consent
 * screens, the method choice, and one REST request to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayPalExample {

    /**
     * Goes depth first; a visible TextView yields "[text+hint] ", a hidden one yields nothing, and
     * a view that is neither text nor group adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint follows the text directly, so an empty field with the hint "Email" prints
            // "[Email] ".
            return text.getVisibility() == View.VISIBLE ? "[" + text.getText() + (text.getHint() != null ? text.getHint() : "") + "] " : "";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test is in the loop condition, so a view that is not a ViewGroup never
        // enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void show(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void run() throws Exception {
        PaymentLoginTest.bindService("<YOUR_CLIENT_ID>");
        Activity flow = Robolectric.buildActivity(PayPalFuturePaymentActivity.class).setup().get();
        Intent next = null;
        // Unlike the bounded waits in the tests, this loop runs until the flow starts something
        // and never gives up.
        while (next == null) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(flow).getNextStartedActivity();
        }
        // The login screen is built from the intent the flow produced, so it gets the same extras.
        show(LoginActivity.class, next);
        show(FuturePaymentConsentActivity.class, new Intent());
        show(PaymentMethodActivity.class, new Intent());

        RestServer server = new RestServer();
        // The local server's URL goes into the system property named by SERVER_SETTING before the
        // SettingsProvider is created.
        System.setProperty(SettingsProvider.SERVER_SETTING, server.url());
        RequestManager manager = new RequestManager("sandbox", new ClientInfo("DinoApp/1.0", "1.0"), new SettingsProvider());
        // A one-element array lets the anonymous parser hand the request back, because an inner
        // class can capture only effectively final locals.
        final ApiRequest[] answer = new ApiRequest[1];
        manager.subscriptions.entries.add(new Subscription(new BaseResponseParser() {
            @Override
            public boolean accept(RestRequest request) {
                parseEventResponse(request);
                answer[0] = (ApiRequest) request;
                return true;
            }
        }));
        manager.submit(new RequestOptions(RequestType.ConsentRequest, "user-token", "{}"));
        // Idling the main looper on each pass lets a reply delivered there reach the parser.
        while (answer[0] == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(answer[0].describe() + " -> " + answer[0].result);
        server.stop();
    }
}
