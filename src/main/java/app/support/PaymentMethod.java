/*
 * The payment kinds: a PayPal account, a credit card, or a credit card token.
 */
package app.support;

public enum PaymentMethod {
    PayPal, CreditCard, CreditCardToken
}
