/*
 * Connects the login activity to its bound service. On connect it hands the service to the
 * activity, copies configuration values into the activity, then either proceeds with a valid
 * session token or hands off to a LoginResponseHandler. On disconnect it passes null to the
 * activity.
 */
package app.support;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.paypal.android.sdk.payments.LoginActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

public final class LoginServiceConnection
implements ServiceConnection {
    final LoginActivity activity;

    public LoginServiceConnection(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a PayPalServiceBinder; any other binder type throws
        // ClassCastException here.
        LoginActivity.ˊ(this.activity, ((PayPalServiceBinder) iBinder).service);
        LoginActivity loginActivity = this.activity;
        PayPalConfiguration configuration = loginActivity.ʼ.ˋ;
        // Configuration values are copied only when this activity flag is set. A null
        // configuration field leaves the activity's current value in place.
        if (loginActivity.ʻ) {
            loginActivity.ˊ = configuration.ˏ;
            if (configuration.ᐝ != null) {
                loginActivity.ˎ = configuration.ᐝ;
            }
            if (configuration.ʻ != null) {
                loginActivity.ˏ = configuration.ʻ;
            }
            // The last pair is copied only when the configuration flag is set and its string is
            // not blank.
            if (configuration.ʼ && !StringUtils.isBlank(configuration.ˊ())) {
                loginActivity.ˋ = configuration.ʽ;
                loginActivity.ᐝ = configuration.ͺ;
            }
        }
        if (LoginActivity.ˎ(this.activity)) {
            if (!LoginActivity.ˏ(this.activity)) {
                LoginActivity.ᐝ(this.activity);
                LoginActivity.ʻ(this.activity).ˎ();
            }
        }
        boolean hasValidToken;
        // A null token counts as invalid, so both a missing token and one whose isValid is false
        // take the branch below.
        SessionState sessionState = LoginActivity.ʻ(this.activity).ˊ;
        if (sessionState.token != null) {
            hasValidToken = sessionState.token.isValid();
        } else {
            hasValidToken = false;
        }
        if (!hasValidToken) {
            if (!LoginActivity.ʼ(this.activity)) {
                LoginActivity.ʽ(this.activity);
                LoginActivity.ʻ(this.activity).ˊ(LoginScreen.LoginWindow, Boolean.valueOf(LoginActivity.ͺ(this.activity)));
            }
            LoginActivity.ι(this.activity);
            LoginActivity.ʾ(this.activity);
            PayPalService payPalService = LoginActivity.ʻ(this.activity);
            LoginResponseHandler handler = new LoginResponseHandler(this);
            // Deliver a response that arrived before the handler was attached, or wait for it
            if (payPalService.ˎ) {
                // The flag is cleared before use, so a stored response is delivered only once. If
                // none was stored, the activity proceeds as in the valid-token branch. The waiting
                // handler slot is cleared in both cases.
                payPalService.ˎ = false;
                if (payPalService.ˏ != null) {
                    handler.handleResponse(payPalService.ˏ);
                    payPalService.ˏ = null;
                } else {
                    LoginActivity.ʿ(handler.host.activity);
                }
                payPalService.ͺ = null;
            } else {
                // Otherwise the handler is left on the service so it can receive the response
                // later.
                payPalService.ͺ = handler;
            }
        } else {
            LoginActivity.ʿ(this.activity);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        LoginActivity.ˊ(this.activity, (PayPalService) null);
    }
}
