/*
 * Runs the payment library's carrier-billing, credit-card and web-widget flows and its statistics
 * upload from a real calling activity. PaymentHost supplies the SIM, the service and the local
 * payment server. Each test picks a billing type on the server, launches the payment screen from
 * the caller's pending intent and drives the shown dialogs by view id. It then checks the result
 * intent's billing status and the requests the server recorded. Some tests build dialogs directly
 * to check form validation without a server round trip.
 */
package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Xml;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.StringReader;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import mp.lib.model.ActionFactory;
import mp.lib.model.ServiceConfig;
import mp.lib.model.Widget;
import org.xmlpull.v1.XmlPullParser;
import payment.lib.CreditCardBillingDialog;
import payment.lib.DcbActionDialogBuilder;
import payment.lib.DialogFactory;
import payment.lib.PaymentEvent;
import payment.server.PaymentServer;

/**
 * The payment library's other billing modes (carrier billing, credit card, web widget) and the
 * statistics upload, against the stand-in payment server, which leaves them unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentBillingModesTest {
    /**
     * Created fresh for each test, with a newly started server and a new MpService.
     */
    PaymentHost host;
    PaymentCaller caller;

    @Before
    public void setUp() throws Exception {
        host = new PaymentHost();
        // setup() runs onCreate, so the caller has already queued its startActivityForResult for
        // MpActivity by the time the host launches it.
        caller = Robolectric.buildActivity(PaymentCaller.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Accepts the price and waits for the action dialog of the flow. */
    Dialog actionDialog(int viewId) throws Exception {
        host.priceDialog(caller).findViewById(4).performClick();
        // View 4 dismisses the price dialog, and the flow's next dialog is recognised by a view id
        // the caller names.
        return host.waitForDialog(viewId);
    }

    Intent waitForResult() throws Exception {
        // The screen sets its result before finishing, so a non-null result intent marks the end
        // of the flow.
        host.waitFor(() -> shadowOf(host.screen).getResultIntent() != null);
        return shadowOf(host.screen).getResultIntent();
    }

    @Test
    public void carrierBillingRunsItsDialogAndRequest() throws Exception {
        host.server.setBillingType("dcb");
        Dialog form = actionDialog(4);
        PaymentHost.find(form.getWindow().getDecorView(), EditText.class).setText("37255512345");
        PaymentHost.find(form.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        form.findViewById(4).performClick();

        // The server leaves the payment unpaid, and that outcome comes back as billing status 3.
        assertEquals(3, waitForResult().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        PaymentServer.Call start = host.server.lastCall("/api/dcb/start");
        assertEquals("37255512345", start.params.get("msisdn"));
        // "accept" is "1" because the checkbox was ticked, and "plan" comes from the flow's
        // default option, "once".
        assertEquals("1", start.params.get("accept"));
        assertEquals("once", start.params.get("plan"));
        assertNotNull(start.params.get("sig"));
    }

    @Test
    public void carrierBillingFormMustBeValidToGoOn() throws Exception {
        host.server.setBillingType("dcb");
        Dialog form = actionDialog(4);
        PaymentHost.find(form.getWindow().getDecorView(), EditText.class).setText("abc");
        // "abc" is not a phone number, so the dialog must refuse the submit.
        form.findViewById(4).performClick();
        // A condition that is always true still runs one looper step and delivers any service
        // starts, which gives a submit time to reach the server.
        host.waitFor(() -> true);

        assertTrue(form.isShowing());
        // No request under /api/dcb/ was recorded at all, not even the start call.
        assertNull(host.server.lastCall("/api/dcb/"));
    }

    @Test
    public void nextActionDialogInTheShownDialogValidatesAndReadsItsPanes() {
        DialogFactory factory = new DialogFactory(caller);
        // The shown dialog holds only a message pane; initDialog below replaces its content with
        // the next builder's panes.
        Dialog shown = new DcbActionDialogBuilder.Builder().addMessagePane("first").build().createDialog(caller, factory);
        // nothing checked, and the first option is the one required
        DcbActionDialogBuilder next = new DcbActionDialogBuilder.Builder().addRadioPane("plan",
                new DcbActionDialogBuilder.Option[] {new DcbActionDialogBuilder.Option("Once", "once")}, -1, 0, "Choose", false).build();
        final int[] submits = new int[1];
        next.setOnClickListener((d, which) -> submits[0]++);
        // Both builders' dialogs share the shown window, and a click on view 4 goes through the
        // next builder's validation before reaching its listener.
        next.initDialog(caller, shown, factory);
        shown.findViewById(4).performClick();
        // The radio pane is required and nothing is checked, so the first submit is dropped.
        assertEquals(0, submits[0]);

        PaymentHost.find(shown.getWindow().getDecorView(), RadioButton.class).setChecked(true);
        shown.findViewById(4).performClick();
        assertEquals(1, submits[0]);
        // The checked option's value, "once", is stored under the pane's name, not its label
        // "Once".
        assertEquals("once", next.getParams().get("plan"));
    }

    @Test
    public void serviceKeepsItsOfferTriggerThroughItsBundle() {
        Bundle saved = new ServiceConfig("sid123", "secret456").toBundle();
        saved.putBundle("KEY_OFFER_TRIGGER", new PaymentEvent("offer", "mt", "YES").toBundle());
        // The saved bundle, including the offer trigger added after toBundle(), goes through the
        // context-taking constructor and back out, and the trigger's text must still be "YES".
        Bundle again = new ServiceConfig(host.app, saved).toBundle();
        assertEquals("YES", again.getBundle("KEY_OFFER_TRIGGER").getString("com.fortumo.android.bundle.TEXT"));
    }

    /**
     * Fills every card field except the number, which each test sets itself. launch consumes the
     * caller's started activity, so this can run only once per caller.
     */
    Dialog cardForm() throws Exception {
        host.server.setBillingType("cc");
        host.launch(caller);
        Dialog form = host.waitForDialog(1002);
        ((EditText) form.findViewById(1001)).setText("Mari Maasikas");
        ((EditText) form.findViewById(1003)).setText("12/39");
        ((EditText) form.findViewById(1004)).setText("123");
        return form;
    }

    @Test
    public void creditCardIsSentEncrypted() throws Exception {
        Dialog form = cardForm();
        ((EditText) form.findViewById(1002)).setText("4111111111111111");
        form.findViewById(4).performClick();

        // Status 3 arrives before the failed dialog is dismissed, since the screen has already set
        // its result by then.
        assertEquals(3, waitForResult().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        // the unpaid card payment shows the failed dialog, whose button returns the result
        Dialog failed = host.waitForDialog(1);
        assertEquals("The payment failed.", ((TextView) failed.findViewById(1)).getText().toString());
        failed.findViewById(4).performClick();
        assertTrue(host.screen.isFinishing());
        String sent = host.server.lastCall("/api/ccb/confirm").params.get("card_number");
        // The server did not receive the plain number. Base64-decoding it and decrypting with the
        // server's RSA private key restores the original, so the library encrypted it with the
        // matching public key.
        assertNotEquals("4111111111111111", sent);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, host.server.getCardKey().getPrivate());
        assertEquals("4111111111111111", new String(cipher.doFinal(Base64.decode(sent, Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void badCardNumberIsRefusedInTheDialog() throws Exception {
        Dialog form = cardForm();
        ((EditText) form.findViewById(1002)).setText("4111111111111112");
        form.findViewById(4).performClick();
        // One looper step lets any submit go out, so the null check below shows that none did.
        host.waitFor(() -> true);

        assertEquals("Invalid card number", ((EditText) form.findViewById(1002)).getError().toString());
        assertNull(host.server.lastCall("/api/ccb/"));
    }

    @Test
    public void fieldsAfterAStateNotApplicableAreStillChecked() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // Defines a credit-card action whose confirm step has a state field followed by a required
        // zip field.
        xml.setInput(new StringReader("<action name=\"add_credit_card\" type=\"credit_card\"><action name=\"confirm\" url=\"u\">"
                + "<param name=\"card_holder_state\"/><param name=\"card_holder_zip\" required=\"true\"/></action></action>"));
        // Moves the parser onto the outer action start tag before ActionFactory reads it.
        xml.nextTag();
        ServiceConfig service = new ServiceConfig("sid123", "secret456");
        Bundle args = ActionFactory.create(host.app, service, xml).toBundle();
        Bundle chosen = new Bundle();
        // An empty state choice is passed in the dialog's params; the required zip field after it
        // must still be checked.
        chosen.putString("__state__", "");
        args.putBundle("com.fortumo.android.key.PARAMS", chosen);
        Dialog form = new CreditCardBillingDialog(caller, service, args).createDialog(caller, new DialogFactory(caller));
        form.findViewById(4).performClick();

        // The submit sets an error on the zip field, view 1007.
        assertNotNull(((EditText) form.findViewById(1007)).getError());
    }

    @Test
    public void widgetPaymentEndsThroughTheBridge() throws Exception {
        host.server.setBillingType("web");
        host.launch(caller);
        // The widget page is a WebView with id 1 inside the latest dialog.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(1) instanceof WebView);
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(1);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(host.server.getUrl() + "/mobile_widget?"));
        // mcc and mnc come from the SIM operator 24801 that PaymentHost sets: the first three
        // digits give 248, and the remaining "01" is sent as 1.
        assertTrue(url, url.contains("mcc=248") && url.contains("mnc=1"));

        Widget.FortumoAndroid bridge = (Widget.FortumoAndroid) shadowOf(page).getJavascriptInterface("FortumoAndroid");
        // Calling the page's JavaScript bridge directly, as the widget would, ends the flow with
        // billing status 2 and the price passed here.
        bridge.onSuccess("w1", "1", "0.99", "EUR", "");

        Intent result = waitForResult();
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("0.99", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
    }

    @Test
    public void statisticsReachTheServerWhenTheScreenCloses() throws Exception {
        // Sets a phone number so the test can check that it stays out of the upload.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setLine1Number("37255512345");
        host.buyPending(caller);
        host.screen.finish();
        // Taking the screen through pause, stop and destroy is what triggers the upload.
        host.controller.pause().stop().destroy();
        host.waitFor(() -> !host.server.getStatistics().isEmpty());

        String upload = host.server.getStatistics().get(0);
        // The first upload carries events from both the price dialog and the SMS send.
        assertTrue(upload, upload.contains("Payment dialog displayed") && upload.contains("purchase sms sent"));
        // neither the phone number nor the subscriber id goes into the statistics
        assertFalse(upload, upload.contains("37255512345") || upload.contains("248010000000001"));
    }

    @Test
    public void statisticsAreKeptWhileTheServerCannotBeReached() throws Exception {
        host.buyPending(caller);
        // The server stops before the screen closes, so the upload has nowhere to go.
        host.server.stop();
        host.screen.finish();
        host.controller.pause().stop().destroy();

        // The library then keeps the statistics in session-data.file in the cache directory, and
        // the file's appearance is the whole check.
        host.waitFor(() -> new java.io.File(host.app.getCacheDir(), "session-data.file").exists());
    }
}
