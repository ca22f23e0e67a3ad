/*
 * An immutable outcome passed to billing listeners; BillingHelper builds one for every setup,
 * inventory and purchase result.
 */
package support;

/**
 * The outcome of a billing operation: a response code of the store's billing service (0 = OK,
 * positive = the store's error) or of {@link BillingHelper} itself (negative), and a message.
 */
public class BillingResult {
    public final int response;
    /** The same code as {@link #response}, under the name that the purchase listeners read. */
    public final int responseCode;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // Copied from response, so the two fields always hold the same value.
        this.responseCode = response;
        this.message = message;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
