package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.support.ContactKind;
import app.support.ErrorFormatter;
import app.support.EventListener;
import app.support.ForgotPasswordClickListener;
import app.support.LoginActivityClickListener;
import app.support.LoginResultHandler;
import app.support.LoginServiceConnection;
import app.support.LoginSubmitClickListener;
import app.support.LoginView;
import app.support.NoOpClickListener;
import app.support.SessionState;
import app.support.StringUtils;

/**
 * Stand-in for the payment SDK's login activity. It shows the bundled LoginView, binds
 * PayPalService through a LoginServiceConnection and logs in through the service. It returns
 * RESULT_OK once the user is logged in. The footer link cancels.
 */
public final class LoginActivity extends Activity {
    static final String FORGOT_PASSWORD_URL = "https://www.paypal.com/authflow/password-recovery/";

    /** Take the form's prefills from the service's configuration. */
    public boolean ʻ = true;
    public PayPalService ʼ;
    public ContactKind ˊ = ContactKind.EMAIL;
    /** E-mail and phone prefills. */
    public String ˎ, ˏ;
    /** Test user's password and PIN prefills. */
    public String ˋ, ᐝ;

    LoginView view;
    private LoginServiceConnection connection;
    private boolean prepared;
    private boolean screenReported;

    /** The form's parts that the login handlers reach. */
    public static final class Form {
        public View ʻ;
    }

    private final Form form = new Form();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new LoginView(this);
        view.statusLabel.setText("Log in to PayPal");
        view.emailField.setHint("Email");
        view.passwordField.setHint("Password");
        view.loginButton.setText("Log In");
        view.helpButton.setText("Forgot password?");
        view.loginButton.setEnabled(false);
        view.loginButton.setOnClickListener(new LoginSubmitClickListener(this));
        view.helpButton.setOnClickListener(new ForgotPasswordClickListener(this));
        view.footer.view.setOnClickListener(new LoginActivityClickListener(this));
        form.ʻ = view.loginButton;
        setContentView(view.rootView);
        connection = new LoginServiceConnection(this);
        bindService(new Intent(this, PayPalService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new AlertDialog.Builder(this).setTitle("Login failed").setMessage("")
                    .setPositiveButton("OK", new NoOpClickListener()).create();
        }
        if (id == 2) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Authenticating");
            return dialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 1) {
            ((AlertDialog) dialog).setMessage(args.getString("alert_errors"));
        }
    }

    public void onForgotPasswordPress(View button) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_URL)));
    }

    /** Cancels the login. */
    public static void ˊ(LoginActivity activity) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    /** Sends the form: both fields must be filled in. */
    public static void ˋ(LoginActivity activity) {
        if (StringUtils.isBlank(activity.view.emailField.getText().toString())
                || StringUtils.isBlank(activity.view.passwordField.getText().toString())) {
            ˊ(activity, "invalid_user");
            return;
        }
        activity.view.loginButton.setEnabled(false);
        activity.showDialog(2);
        activity.ʼ.ˊ(ˉ(activity), true);
    }

    public static void ˊ(LoginActivity activity, PayPalService service) {
        activity.ʼ = service;
    }

    public static PayPalService ʻ(LoginActivity activity) {
        return activity.ʼ;
    }

    /** Shows the failure behind an error code. */
    public static void ˊ(LoginActivity activity, String code) {
        Bundle args = new Bundle();
        args.putString("alert_errors", ErrorFormatter.format(code));
        activity.removeDialog(1);
        activity.showDialog(1, args);
    }

    /** The progress is over. */
    public static void ˈ(LoginActivity activity) {
        activity.removeDialog(2);
    }

    /** The listener of a login sent to the service. */
    public static EventListener ˉ(LoginActivity activity) {
        return new LoginResultHandler(activity);
    }

    /** The user is not logged in. */
    public static boolean ˎ(LoginActivity activity) {
        SessionState session = activity.ʼ.ˊ;
        return session.token == null || !session.token.isValid();
    }

    public static boolean ˏ(LoginActivity activity) {
        return activity.prepared;
    }

    /** The service prepares the login; its answer is awaited. */
    public static void ᐝ(LoginActivity activity) {
        activity.prepared = true;
        activity.showDialog(2);
    }

    public static boolean ʼ(LoginActivity activity) {
        return activity.screenReported;
    }

    public static void ʽ(LoginActivity activity) {
        activity.screenReported = true;
    }

    /** Whether the user was named beforehand. */
    public static boolean ͺ(LoginActivity activity) {
        return activity.ˎ != null;
    }

    /** Fills in the prefills. */
    public static void ι(LoginActivity activity) {
        if (activity.ˎ != null) {
            activity.view.emailField.setText(activity.ˎ);
        }
        if (activity.ˋ != null) {
            activity.view.passwordField.setText(activity.ˋ);
        }
    }

    /** The form can be sent. */
    public static void ʾ(LoginActivity activity) {
        activity.view.loginButton.setEnabled(true);
    }

    /** The service's answer is in: a user who is logged in is done. */
    public static void ʿ(LoginActivity activity) {
        activity.removeDialog(2);
        SessionState session = activity.ʼ.ˊ;
        if (session.token != null && session.token.isValid()) {
            ˌ(activity);
        }
    }

    /** Logged in. */
    public static void ˌ(LoginActivity activity) {
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    public static Form ˍ(LoginActivity activity) {
        return activity.form;
    }
}
