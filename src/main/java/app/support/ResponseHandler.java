/*
 * Subclasses must handle success and may override either failure method. The three-argument one,
 * which PayPalClient calls, defaults to the two-argument one and drops the debug id.
 */
package app.support;

/**
 * Hears how one HTTP exchange ended: the body and the PayPal-Debug-Id header of a 2xx answer, or
 * the failure with what body and debug id there were.
 */
abstract class ResponseHandler {
    public abstract void onSuccess(String body, String debugId);

    public void onFailure(Throwable throwable, String body) {
    }

    public void onFailure(Throwable throwable, String body, String debugId) {
        onFailure(throwable, body);
    }
}
