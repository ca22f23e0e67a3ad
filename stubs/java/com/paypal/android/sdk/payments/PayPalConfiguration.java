package com.paypal.android.sdk.payments;

import java.io.Serializable;

import app.support.ContactKind;

/**
 * Stand-in for the payment SDK's configuration: the values the app and the bundled login and
 * future-payment pieces read and write. It travels to PayPalService as an intent extra.
 */
public final class PayPalConfiguration implements Serializable {
    /** Environment: "mock", "sandbox" or "live". */
    public String ˎ;
    /** The merchant's client id. */
    public String ʾ;
    /** How the user logs in. */
    public ContactKind ˏ = ContactKind.EMAIL;
    /** E-mail address to fill into the login form. */
    public String ᐝ;
    /** Phone number to fill into the login form. */
    public String ʻ;
    /** Whether the test user's password and PIN below are filled in too (outside "live"). */
    public boolean ʼ;
    /** Test user's password. */
    public String ʽ;
    /** Test user's PIN. */
    public String ͺ;

    /** The environment's name. */
    public String ˊ() {
        return "live".equals(ˎ) ? null : ˎ;
    }

    /** An environment and a client id are set. */
    public boolean isValid() {
        return ˎ != null && ˎ.length() > 0 && ʾ != null && ʾ.length() > 0;
    }
}
