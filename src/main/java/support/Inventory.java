package support;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store's billing service says the user owns.
 */
public class Inventory {
    /** Owned purchases by SKU. */
    public final Map<String, Purchase> purchases = new HashMap<>();
}
