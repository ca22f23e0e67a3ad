/*
 * Handles a login response for the activity held by a LoginServiceConnection: it dismisses dialog
 * 2 first, then takes one of two paths.
 */
package app.support;

import com.paypal.android.sdk.payments.LoginActivity;

import java.net.HttpURLConnection;

public final class LoginResponseHandler {
    final LoginServiceConnection host;

    LoginResponseHandler(final LoginServiceConnection host) {
        this.host = host;
    }

    public final void handleResponse(final LoginResponse response) {
        host.activity.dismissDialog(2);
        // The first path runs only when code is non-null, equals
        // HttpURLConnection.HTTP_UNAUTHORIZED and label is "invalid_request"; any other response
        // passes its label to the activity.
        boolean requestInvalid = response.code != null && response.code.equals(HttpURLConnection.HTTP_UNAUTHORIZED);
        requestInvalid = requestInvalid && response.label.equals("invalid_request");
        if (requestInvalid) {
            LoginActivity.ˈ(host.activity);
            LoginActivity.ʻ(host.activity).ˊ(LoginActivity.ˉ(host.activity), true);
        } else {
            LoginActivity.ˊ(host.activity, response.label);
        }
    }
}
