/*
 * Runs the basic SMS purchase from start to finish. The caller launches the payment screen, the
 * price dialog shows the server's price, accepting sends the purchase SMS, and the screen's result
 * is handed back to the caller. The server leaves the payment unpaid, so the caller receives
 * RESULT_OK with billing status 1.
 */
package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The README's example run: PaymentCaller buys a product by SMS against the stand-in payment
 * server, which leaves the payment unpaid, so the result is pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentExample {
    PaymentHost host;

    @Before
    public void setUp() throws Exception {
        host = new PaymentHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void buyBySms() throws Exception {
        // setup() runs onCreate, which queues the MpActivity start that priceDialog() picks up.
        PaymentCaller caller = Robolectric.buildActivity(PaymentCaller.class).setup().get();
        Dialog priceDialog = host.priceDialog(caller);
        // View 8 of the price dialog holds the price line built from the server's answer.
        assertEquals("Pay 0.99 EUR (VAT 20% included)", ((TextView) priceDialog.findViewById(8)).getText().toString());

        host.accept(priceDialog);
        // Robolectric's SmsManager shadow records sent messages, so the last one can be checked
        // for its number and text.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("12345", sms.getDestinationAddress());
        assertEquals("TEST", sms.getText());

        // The screen's result reaches the caller only through this call, so it must come before
        // caller.result is read.
        host.returnResult(caller, host.screen);
        assertEquals(Activity.RESULT_OK, shadowOf(host.screen).getResultCode());
        assertEquals(1, caller.result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }
}
