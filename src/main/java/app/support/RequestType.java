/*
 * Ties each kind of outgoing request to the HTTP method it is sent with: seven use POST, one GET
 * and one DELETE.
 */
package app.support;

public enum RequestType {
    SiteCatalystRequest(HttpMethod.GET),
    FptiRequest(HttpMethod.POST),
    PreAuthRequest(HttpMethod.POST),
    LoginRequest(HttpMethod.POST),
    ConsentRequest(HttpMethod.POST),
    CreditCardPaymentRequest(HttpMethod.POST),
    PayPalPaymentRequest(HttpMethod.POST),
    TokenizeCreditCardRequest(HttpMethod.POST),
    DeleteCreditCardRequest(HttpMethod.DELETE);

    HttpMethod method;

    RequestType(HttpMethod value) {
        this.method = value;
    }
}
