/*
 * Click listener that passes each tap, with the tapped view, to the login activity's
 * forgot-password handler.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.LoginActivity;

public final class ForgotPasswordClickListener
implements View.OnClickListener {
    private LoginActivity activity;

    public ForgotPasswordClickListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onForgotPasswordPress(view);
    }
}
