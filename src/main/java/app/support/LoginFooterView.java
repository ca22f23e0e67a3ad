/*
 * Builds the footer TextView in code: centred "Cancel" text in the theme's colour with 8dip
 * padding on every side. It sets no click listener.
 */
package app.support;

import android.view.Gravity;
import android.widget.TextView;

import com.paypal.android.sdk.payments.LoginActivity;

/**
 * The line below the login form: a link that leaves the login, wired by the activity.
 */
public final class LoginFooterView {
    public final TextView view;

    public LoginFooterView(LoginActivity activity) {
        view = new TextView(activity);
        view.setText("Cancel");
        view.setTextColor(Theme.TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        // Padding needs no parent, unlike the helpers that change layout params, so it can be set
        // before the view is added.
        LayoutUtil.setPadding(view, "8dip", "8dip", "8dip", "8dip");
    }
}
