/*
 * Checks that choosing the first option on the payment method screen shows a progress dialog, then
 * after a delay starts the confirmation screen with PaymentMethod.PayPal, and that the
 * confirmation's table begins with "Pay with PayPal". The delay is seen by polling: up to 30
 * passes of a 100 ms sleep followed by idling the main looper.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.paypal.android.sdk.payments.PaymentConfirmActivity;
import com.paypal.android.sdk.payments.PaymentMethodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** F3: choosing PayPal shows "One moment" and hands on to the confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentMethodTest {

    @Test
    public void payPalChoiceHandsOnToConfirmation() throws InterruptedException {
        PaymentMethodActivity activity = Robolectric.buildActivity(PaymentMethodActivity.class).setup().get();
        // The content frame's first child is the screen's layout, and its first child is the
        // PayPal option.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing starts when the option is clicked, only the dialog appears.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent confirm = null;
        // The loop stops at the first started intent or after about three seconds; if none came,
        // confirm stays null and the next line throws.
        for (int i = 0; i < 30 && confirm == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            confirm = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PaymentConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(PaymentMethod.PayPal, confirm.getSerializableExtra(PaymentConfirmActivity.EXTRA_PAYMENT_METHOD));

        // The confirmation is built from the forwarded intent so it reads the chosen method from
        // the extra.
        PaymentConfirmActivity confirmation = Robolectric.buildActivity(PaymentConfirmActivity.class, confirm).setup().get();
        // Content frame, then root layout, then its first child, the table; the text read is the
        // first cell of the first row.
        ViewGroup table = (ViewGroup) ((ViewGroup) ((ViewGroup) confirmation.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Pay with PayPal", ((android.widget.TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
