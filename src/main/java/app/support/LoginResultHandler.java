/*
 * Reports the end of a login attempt to the login activity. On completion it calls two activity
 * hooks in order; on error it shows dialog 1 with the formatted message.
 */
package app.support;

import android.app.Activity;
import android.os.Bundle;

import com.paypal.android.sdk.payments.LoginActivity;

public final class LoginResultHandler
implements EventListener {

    private LoginActivity activity;

    public LoginResultHandler(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onDone() {
        LoginActivity.ˈ(this.activity);
        LoginActivity.ˌ(this.activity);
    }

    @Override
    public final void onError(Event event) {
        // Dialog 2 is dismissed first.
        this.activity.dismissDialog(2);
        Activity host = this.activity;
        String message = ErrorFormatter.format(event.label);
        Bundle bundle = new Bundle();
        bundle.putString("alert_errors", message);
        // removeDialog makes showDialog build dialog 1 again, so the new alert_errors bundle is
        // used instead of the dialog created last time.
        host.removeDialog(1);
        host.showDialog(1, bundle);
        LoginActivity.ˍ(this.activity).ʻ.setEnabled(true);
    }
}
