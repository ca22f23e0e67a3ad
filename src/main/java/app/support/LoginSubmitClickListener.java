/*
 * Click listener that passes each tap to a static method of the login activity; the tapped view is
 * not used.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.LoginActivity;

public final class LoginSubmitClickListener
implements View.OnClickListener {
    private LoginActivity activity;

    public LoginSubmitClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.ˋ(this.activity);
    }
}
