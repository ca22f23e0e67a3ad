/*
 * Tests the SMS payment flow under Robolectric. Each test gets a fresh PaymentHost, which exposes
 * app and server and is closed afterwards, and a set-up PaymentCaller activity. Most tests start a
 * pending purchase with host.buyPending and then drive it with an incoming SMS, a server status, a
 * service run or a send failure. Each test reads the outcome back per message id through
 * MpUtils.getPaymentResponse. The assertions expect billing status 1 while pending, 2 once billed,
 * 3 once failed and 0 for the error exit, and tests that leave work running wait with host.waitFor
 * before asserting.
 */
package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mp.lib.model.Payment;
import mp.lib.model.ServiceConfig;
import payment.lib.ResourceManager;
import payment.lib.ServiceXmlParser;

/**
 * The payment library's SMS jobs (confirmation and failure SMS, history and non-consumable status,
 * the operator check, later status updates and the error exit) through PaymentCaller, MpActivity
 * and the stand-in payment server, and the faults the SMS flow rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentJobsTest {
    PaymentHost host;
    PaymentCaller caller;

    @Before
    public void setUp() throws Exception {
        host = new PaymentHost();
        caller = Robolectric.buildActivity(PaymentCaller.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void confirmationSmsMarksThePendingPaymentBilled() throws Exception {
        // buyPending returns the purchase screen's result intent; -1 is only the fallback if it
        // carries no message id, and every later lookup uses this id.
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        // Without this call, an SMS handed straight to MpSMSReceiver changes nothing, as
        // smsIsIgnoredWithoutPaymentBroadcast shows.
        MpUtils.enablePaymentBroadcast(host.app, null);

        // onReceive is called directly, so the SMS is handled synchronously on the test thread;
        // only the body differs from the failure test ("FAIL-XYZ ..."), so the text alone decides
        // billed versus failed.
        new MpSMSReceiver().onReceive(host.app, PaymentHost.smsReceived("12345", "Paid OK-XYZ thanks"));

        assertEquals(2, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
        // The status broadcast is expected to be the last one the app sent; a broadcast sent after
        // it would make this pick the wrong intent.
        Intent status = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals(Payment.ACTION_PAYMENT_STATUS, status.getAction());
        assertEquals(2, status.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void failureSmsMarksThePendingPaymentFailed() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        MpUtils.enablePaymentBroadcast(host.app, null);

        new MpSMSReceiver().onReceive(host.app, PaymentHost.smsReceived("12345", "FAIL-XYZ no credit"));

        assertEquals(3, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
    }

    @Test
    public void confirmationSmsReachesTheRunningSmsProcessor() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);

        // Here the SMS goes out as a real broadcast to the receivers registered in the app, and
        // enablePaymentBroadcast is never called, yet it is expected to bill, unlike the direct
        // receiver call in the next test.
        host.app.sendBroadcast(PaymentHost.smsReceived("12345", "Paid OK-XYZ thanks"));
        // The condition is true at once; the status read below relies on host.waitFor having let
        // the queued broadcast be handled before checking it.
        host.waitFor(() -> true);

        assertEquals(2, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
    }

    @Test
    public void smsIsIgnoredWithoutPaymentBroadcast() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);

        new MpSMSReceiver().onReceive(host.app, PaymentHost.smsReceived("12345", "Paid OK-XYZ thanks"));

        // Status 1 means still pending: the SMS was dropped.
        assertEquals(1, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
    }

    @Test
    public void historyAndNonConsumableStatusFromDatabaseAndServer() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        // Only the locally stored pending purchase exists yet, so the history from offset 0 holds
        // one entry.
        List history = MpUtils.getPurchaseHistory(host.app, "sid123", "secret456", 0);
        assertEquals(1, history.size());
        assertEquals("gold_coins", ((PaymentResponse) history.get(0)).getProductName());
        assertEquals(1, MpUtils.getLocalNonConsumablePaymentStatus(host.app, "sid123", "gold_coins"));

        // Of the two server payments, the gold_coins one uses the local id plus "a1"; the expected
        // history of 3 (1 local + 2 server) means it is not merged with the local entry.
        host.server.addPayment("other_item", "7a1", "248010000000001");
        host.server.addPayment("gold_coins", id + "a1", "248010000000001");
        assertEquals(3, MpUtils.getPurchaseHistory(host.app, "sid123", "secret456", 0).size());
        // The product name is passed URL-encoded (%5F is the underscore), with the user id that
        // the server payments were stored under.
        assertEquals(MpUtils.MESSAGE_STATUS_BILLED,
                MpUtils.getNonConsumablePaymentStatus(host.app, "sid123", "248010000000001", "gold%5Fcoins"));
    }

    @Test
    public void supportedOperatorAndFetchedPrices() throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand its result back.
        final boolean[] supported = new boolean[1];
        // isSupportedOperator blocks on the server, with 5000 as its limit, so it runs on its own
        // thread while host.waitFor polls until that thread ends.
        final Thread check = new Thread(() -> supported[0] = MpUtils.isSupportedOperator(host.app, "sid123", "secret456", 5000));
        check.start();
        host.waitFor(() -> !check.isAlive());

        assertTrue(supported[0]);
        assertEquals(java.util.Arrays.asList("0.99 EUR"), MpUtils.getFetchedPriceData(host.app, "sid123", "secret456"));
    }

    @Test
    public void statusUpdateServiceBillsAPaymentConfirmedLater() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        // The server turns CONFIRMED only after the purchase was left pending, so billing must
        // come from the service started next; startCommand(0, 1) passes flags 0 and start id 1.
        host.server.setPaymentStatus("CONFIRMED");
        Robolectric.buildService(StatusUpdateService.class).create().startCommand(0, 1);
        host.waitFor(() -> MpUtils.getLocalNonConsumablePaymentStatus(host.app, "sid123", "gold_coins") == 2);

        assertEquals(2, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
    }

    @Test
    public void missingServiceIdEndsWithTheErrorResult() throws Exception {
        // The launch intent carries only the secret and no service id.
        caller.startActivityForResult(new Intent(caller, MpActivity.class)
                .putExtra(MpActivity.EXTRA_IN_APP_SECRET, "secret456"), 1);
        final MpActivity screen = host.launch(caller);
        host.waitFor(() -> screen.isFinishing());

        // The error exit still finishes with RESULT_OK; the error shows as billing status 0, and
        // no request reached the server.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertTrue(host.server.getCalls().isEmpty());
    }

    @Test
    public void labelsComeFromTheFetchedBundle() throws Exception {
        // The format has two %s and a literal %%: filled with the price and the VAT figure, it
        // gives "Buy for 0.99 EUR, VAT 20%".
        host.server.setString("pay_vat", "Buy for %s, VAT %s%%");
        Dialog priceDialog = host.priceDialog(caller);
        assertEquals("Buy for 0.99 EUR, VAT 20%", ((TextView) priceDialog.findViewById(8)).getText().toString());
        assertEquals("Accept and buy", ((TextView) priceDialog.findViewById(4)).getText().toString());
    }

    @Test
    public void termsLinkOpensTheTermsInsteadOfLoading() throws Exception {
        Dialog priceDialog = host.priceDialog(caller);
        // Returning true means the client handled the payment:dialog/terms URL itself instead of
        // letting the WebView load it, and a new dialog is expected over the price dialog.
        assertTrue(new PaymentWebViewClient(host.screen).shouldOverrideUrlLoading(new WebView(host.screen), "payment:dialog/terms"));
        assertTrue(ShadowDialog.getLatestDialog() != priceDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceIsReadPastAnUnknownElementInItsPendingText() throws Exception {
        // The parser does not know <note> inside pending_text; the asserts expect it to be skipped
        // and the later legal text still read.
        ServiceConfig service = new ServiceXmlParser(host.app, "sid123", "secret456").parse(new ByteArrayInputStream((
                "<mobile_inapp_response version=\"9.0\"><service id=\"sid123\"><pending_text><note>n</note><english>Pending</english></pending_text>"
                + "<info_text><english>Info</english></info_text><legal_text><english>Legal</english></legal_text></service></mobile_inapp_response>").getBytes("UTF-8")));
        assertEquals("Pending", service.getEnglishPending());
        assertEquals("Legal", service.getEnglishLegal());
    }

    @Test
    @Config(qualifiers = "de")
    public void theServicesTranslationGivesTheLabelsInTheDevicesLanguage() throws Exception {
        host.server.setTranslation(131206);
        try {
            // the first screen fetches the translation; the next one shows it
            host.priceDialog(caller);
            // translateVersion is static, so this wait sees the version that the first screen
            // fetched.
            host.waitFor(() -> ResourceManager.translateVersion == 131206);
            // A new caller, so the second price dialog is built after the translation was applied.
            caller = Robolectric.buildActivity(PaymentCaller.class).setup().get();
            Dialog priceDialog = host.priceDialog(caller);
            assertEquals("0.99 EUR bezahlen (inkl. 20% MwSt.)", ((TextView) priceDialog.findViewById(8)).getText().toString());
        } finally {
            // back to the bundle's strings for the next test
            ResourceManager.translateVersion = 0;
            // ResourceManager state is static and outlives the test, so the bundled version 131205
            // is loaded again, with translateVersion cleared first and set only afterwards.
            ResourceManager.updateTranslations(host.app, 131205);
            ResourceManager.translateVersion = 131205;
        }
    }

    @Test
    public void confirmedPollBillsWithThePrice() throws Exception {
        // Set before buying, so the poll during buyPending already sees CONFIRMED, and the result
        // reports billed with the price as text.
        host.server.setPaymentStatus("CONFIRMED");
        Intent result = host.buyPending(caller);
        assertEquals(2, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("0.99", result.getStringExtra(MpActivity.RESULT_PRICE_AMOUNT));
    }

    @Test
    public void failedPollEndsFailed() throws Exception {
        host.server.setPaymentStatus("BILLFAIL");
        assertEquals(3, host.buyPending(caller).getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void airplaneModeEndsWithItsMessage() throws Exception {
        // Airplane mode is switched on in global settings before the screen starts; the screen is
        // expected to finish with a toast and status 0.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        final MpActivity screen = host.launch(caller);
        host.waitFor(() -> screen.isFinishing());

        assertEquals("Payment is not possible in airplane mode.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
    }

    @Test
    public void smsThatCannotBeSentFailsThePayment() throws Exception {
        long id = host.buyPending(caller).getLongExtra(MpActivity.RESULT_MESSAGEID, -1);
        // Robolectric's SmsManager shadow records the last sent text. Firing its sent
        // PendingIntent with RESULT_ERROR_NO_SERVICE reports the send as failed, which is expected
        // to fail the payment with status 3.
        shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(host.app, android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE, null);
        host.waitFor(() -> true);

        assertEquals(3, MpUtils.getPaymentResponse(host.app, id).getBillingStatus());
    }
}
