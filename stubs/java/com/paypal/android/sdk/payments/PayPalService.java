package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.support.Event;
import app.support.EventListener;
import app.support.LoginResponse;
import app.support.LoginResponseHandler;
import app.support.LoginScreen;
import app.support.PayPalServiceBinder;
import app.support.SessionState;

/**
 * Stand-in for the payment SDK's service (no sign-in or payment service is reached): it holds the
 * configuration it was started or bound with and the shared session, grants a login at once to a
 * valid configuration, and reports an invalid one as "invalid_client".
 */
public class PayPalService extends Service {
    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
    /** How long a granted login lasts. */
    static final long TOKEN_LIFETIME_MILLIS = 8 * 60 * 60 * 1000L;

    /** The session shared with the REST client. */
    public SessionState ˊ = SessionState.getInstance();
    public PayPalConfiguration ˋ;
    /** An answer to the login's preparation waits to be picked up ... */
    public boolean ˎ;
    /** ... with this failure, or null when it went through. */
    public LoginResponse ˏ;
    /** The login screen's handler waiting for that answer. */
    public LoginResponseHandler ͺ;

    private void configure(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PAYPAL_CONFIGURATION)) {
            ˋ = (PayPalConfiguration) intent.getSerializableExtra(EXTRA_PAYPAL_CONFIGURATION);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        configure(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        configure(intent);
        return new PayPalServiceBinder(this);
    }

    /**
     * Prepares a login. The stand-in has nothing to fetch, so its answer (no failure) is ready at
     * once, unless an answer already waits.
     */
    public void ˎ() {
        if (!ˎ) {
            ˎ = true;
            ˏ = null;
        }
    }

    /** Notes that a screen was shown. */
    public void ˊ(LoginScreen screen, Boolean returningUser) {
        Log.d("PayPalService", "screen " + screen + (returningUser ? " (returning user)" : ""));
    }

    /**
     * Asks for the user's login (true) or the app's authorization (false) and tells the listener on
     * the main thread.
     */
    public void ˊ(final EventListener listener, boolean login) {
        Handler main = new Handler(getMainLooper());
        if (ˋ == null || !ˋ.isValid()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new Event("invalid_client"));
                }
            });
            return;
        }
        if (login) {
            ˊ.token = new SessionState.Grant(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onDone();
            }
        });
    }
}
