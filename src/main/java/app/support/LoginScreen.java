/*
 * Names the three screens and links as constants that carry no data.
 */
package app.support;

/**
 * The payment screens and links whose views are reported to PayPalService or opened from the
 * consent screen.
 */
public enum LoginScreen {
    LoginWindow, ConsentPayPalPrivacyUrl, ConsentMerchantUrl
}
