/*
 * Lists the app's in-app products, each paired with its store SKU string.
 */
package support;

/**
 * The app's in-app products, each with the SKU the store and the app's server know it by.
 */
public enum Sku {
    PREMIUM("premium");

    public final String id;

    Sku(String id) {
        this.id = id;
    }
}
