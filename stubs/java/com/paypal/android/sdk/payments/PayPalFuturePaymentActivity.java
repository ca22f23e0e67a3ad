package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;

import app.support.EventListener;
import app.support.PayPalFutureExpiryWatcher;
import app.support.PayPalFutureServiceConnection;

/**
 * Stand-in for the payment SDK's future-payment activity. It binds PayPalService through the
 * bundled PayPalFutureServiceConnection, shows "Checking device" for at least a second while the
 * app's authorization comes in (PayPalFutureExpiryWatcher), then runs the login and the consent
 * screen, and returns the consent's authorization code under EXTRA_RESULT_AUTHORIZATION.
 */
public final class PayPalFuturePaymentActivity extends Activity {
    public static final String EXTRA_RESULT_AUTHORIZATION = "com.paypal.android.sdk.authorization";
    static final int REQUEST_LOGIN = 1;
    static final int REQUEST_CONSENT = 2;

    private PayPalService service;
    private Date expiry;
    private Timer timer;
    private final EventListener listener = new PayPalFutureExpiryWatcher(this);
    private PayPalFutureServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Checking device\u2026");
        setContentView(text);
        connection = new PayPalFutureServiceConnection(this);
        bindService(new Intent(this, PayPalService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            setResult(resultCode);
            finish();
        } else if (requestCode == REQUEST_LOGIN) {
            startActivityForResult(new Intent(this, FuturePaymentConsentActivity.class).putExtras(getIntent()), REQUEST_CONSENT);
        } else {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** The log tag. */
    public static String ˊ() {
        return "PayPalFuturePaymentActivity";
    }

    /** Until when "Checking device" stays. */
    public static Date ˏ(PayPalFuturePaymentActivity activity) {
        return activity.expiry;
    }

    public static void ˊ(PayPalFuturePaymentActivity activity, Date expiry) {
        activity.expiry = expiry;
    }

    public static void ˊ(PayPalFuturePaymentActivity activity, Timer timer) {
        activity.timer = timer;
    }

    public static Timer ᐝ(PayPalFuturePaymentActivity activity) {
        return activity.timer;
    }

    /** The wait is over: the user logs in. */
    public static void ˎ(PayPalFuturePaymentActivity activity) {
        if (!activity.isFinishing()) {
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
        }
    }

    public static void ˊ(PayPalFuturePaymentActivity activity, PayPalService service) {
        activity.service = service;
    }

    public static PayPalService ˋ(PayPalFuturePaymentActivity activity) {
        return activity.service;
    }

    /** The listener of the app's authorization. */
    public static EventListener ˊ(PayPalFuturePaymentActivity activity) {
        return activity.listener;
    }
}
