package app.support;

import java.util.ArrayList;

/**
 * A simple page form item
 */
public class SimplePage extends FormItem {

    //---------------------------------------------------
    // Create a page
    //---------------------------------------------------

    /**
     * Constructor
     */
    public SimplePage(ItemListener listener, String key) {
        // The listener and key are passed unchanged to the base item.
        super(listener, key);
    }

    //---------------------------------------------------
    // Override these methods
    //---------------------------------------------------

    @Override
    public final WizardPageFragment createFragment() {
        // Built from this item's key on every call; nothing is cached here.
        return PageFragment.newInstance(getKey());
    }

    /**
     * This form item doesn't accumulate values to show on a main page
     *
     * @param rows
     */
    @Override
    public final void addRows(ArrayList<Row> rows) {
        // no op
    }

    /**
     * By default a simple page has no image and no body text; zero means none.
     */
    public int getImageResId() {
        return 0;
    }

    public int getBodyResId() {
        return 0;
    }
}
