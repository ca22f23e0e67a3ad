/*
 * Base class for one wizard page. A subclass supplies the page's fragment and its summary rows,
 * keeps the page's values in the bundle, and calls refresh so the listener hears of each change.
 * The key is fixed at construction.
 */
package app.support;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * One page of a wizard. The page's values are kept in its bundle; the key names the page and is
 * also its title.
 */
public abstract class FormItem {

    protected final ItemListener listener;
    /**
     * getBundle hands out this same object, so a caller that writes to it changes the page's
     * stored values directly.
     */
    protected final Bundle bundle = new Bundle();
    private final String key;

    public FormItem(ItemListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return key;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * The fragment that shows this page.
     */
    public abstract WizardPageFragment createFragment();

    /**
     * Adds this page's values, one row each, for a summary.
     */
    public abstract void addRows(ArrayList<Row> rows);

    /**
     * Whether the wizard may move on from this page.
     */
    public boolean isCompleted() {
        // Always true here, so a page holds the wizard back only if a subclass overrides this.
        return true;
    }

    /**
     * Reports a change of this page's values to the listener.
     */
    public void refresh() {
        listener.onItemChanged(this);
    }
}
