/*
 * A callback that opens the merchant link.
 */
package app.support;

public interface LinkAction {
    void openMerchantUrl();
}
