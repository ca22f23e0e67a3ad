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

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        server = new PaymentServer(0).start();
        HttpTask.server = server.getUrl();
        ResourceManager.setResourcePath("/fortumo_res/");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("24801");
        shadowOf(tm).setSubscriberId("248010000000001");
        service = Robolectric.buildService(MpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(null));
    }

    /** Starts the caller, which starts the payment screen for its result. */
    MpActivity launch(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MpActivity.class, intent).setup().get();
    }

    /** Hands the payment screen's result back to its caller, as Android does when it finishes. */
    void returnResult(Activity caller, MpActivity screen) {
        shadowOf(caller).receiveResult(new Intent(caller, MpActivity.class), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper and delivers MpService's starts until the condition holds (10 s at most). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MpService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for a shown dialog holding a view with this id. */
    Dialog waitForDialog(final int viewId) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(viewId) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    void close() {
        server.stop();
        HttpTask.server = null;
    }
}
