/*
 * Sets up and drives the device side of a payment in tests. The constructor starts a local payment
 * server on a free port, points the library at it and prepares permissions, the SIM and MpService.
 * launch() then opens the payment screen from the caller's queued intent and stores it in screen
 * and controller, which the later helpers read, so they need launch() to have run first. Every
 * wait goes through waitFor, which steps the main looper and hands MpService the intents started
 * for it.
 */
package mobilepayment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import payment.lib.HttpTask;
import payment.lib.ResourceManager;
import payment.server.PaymentServer;

/**
 * The host's part of a payment, which Android does on a device: a SIM and the permissions, the
 * bound and started MpService, the main looper. The payment server is the stand-in in stubs/.
 */
class PaymentHost {
    final PaymentServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final MpService service;

    PaymentHost() throws IOException {
        // Port 0 lets the system pick a free port; getUrl() then gives the address actually bound.
        server = new PaymentServer(0).start();
        // Set before any payment starts, since the library's requests read this static field.
        HttpTask.server = server.getUrl();
        ResourceManager.setResourcePath("/fortumo_res/");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The operator code "24801" is where the payment screen's mcc 248 and mnc 1 come from.
        shadowOf(tm).setSimOperator("24801");
        shadowOf(tm).setSubscriberId("248010000000001");
        // One service instance handles both binding and started commands: its binder is registered
        // for MpService's component, and waitFor passes started intents to this same object.
        service = Robolectric.buildService(MpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(null));
    }

    MpActivity screen;
    ActivityController<MpActivity> controller;

    /** Opens the payment screen the caller asked for. */
    MpActivity launch(Activity caller) {
        // Takes the caller's queued MpActivity intent and empties the queue, so a second launch
        // for the same caller gets null and throws NullPointerException.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, so the screen begins its flow at once.
        controller = Robolectric.buildActivity(MpActivity.class, intent).setup();
        return screen = controller.get();
    }

    /** The first view of the type in the dialog, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself before its children, so the result is the first match in
        // pre-order, or null when nothing in the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the payment screen and waits for its price dialog. */
    Dialog priceDialog(Activity caller) throws Exception {
        launch(caller);
        return waitForDialog(8);
    }

    /** Accepts the price and waits until the screen has its result. */
    Intent accept(Dialog priceDialog) throws Exception {
        priceDialog.findViewById(4).performClick();
        // The screen sets its result intent once the purchase step finishes, whatever the status.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(screen).getResultIntent() != null; }
        });
        return shadowOf(screen).getResultIntent();
    }

    /** A pending SMS purchase made through the caller, as the stand-in leaves it. */
    Intent buyPending(Activity caller) throws Exception {
        return accept(priceDialog(caller));
    }

    /** The broadcast of an SMS received from the number, as the phone delivers it. */
    static Intent smsReceived(String from, String text) {
        // The single PDU goes into the "pdus" array with format "3gpp", the way SMS receivers read
        // it.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(from, text)}).putExtra("format", "3gpp");
    }

    /** A GSM SMS-DELIVER PDU with 7-bit text (letters, digits and '-' only). */
    static byte[] deliverPdu(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: "12345" gives 5.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F, so "12345" becomes "12345F" and is written as 0x21, 0x43, 0xF5. Each character is
        // parsed as hex, so a '+' or any letter outside A–F in the number throws
        // NumberFormatException.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] time = {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        // The length is the number of characters, not bytes, and write() keeps only its low eight
        // bits.
        pdu.write(text.length());
        // Packs each character's low seven bits one after another and flushes whole bytes as they
        // fill. "TEST" is 4 × 7 = 28 bits, written as three full bytes plus a fourth byte holding
        // the last 4 bits.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // The leftover bits of the last character still need a byte of their own.
        if (bits > 0) pdu.write(acc & 0xff);
        return pdu.toByteArray();
    }

    /** Hands the payment screen's result back to its caller, as Android does when it finishes. */
    void returnResult(Activity caller, MpActivity screen) {
        // The result code and intent are read from the screen's shadow, so the screen must have
        // set its result first.
        shadowOf(caller).receiveResult(new Intent(caller, MpActivity.class), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper, its clock 50 ms a step, and delivers MpService's starts until the condition holds (10 s at most). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline runs on the real clock while each round moves the looper's clock 50 ms, so
        // slow background threads get real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent started;
            // Drains every queued service start. Only MpService intents are delivered, with start
            // id 1; any other service's start is dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MpService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            // The condition is checked after each looper step, so even an always-true condition
            // runs one round, and a condition that holds at the deadline still passes.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real sleep between rounds lets the library's HTTP threads and the server answer.
            Thread.sleep(20);
        }
    }

    /** Waits for a shown dialog holding a view with this id. */
    Dialog waitForDialog(final int viewId) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only the most recent dialog is checked, so an older dialog with the id stops
                // counting once another is shown.
                return d != null && d.isShowing() && d.findViewById(viewId) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Stops the stand-in; HttpTask.server keeps its address, so late requests reach no outside host. */
    void close() {
        server.stop();
    }
}
