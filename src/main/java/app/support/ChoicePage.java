/*
 * Multiple-choice form page: keeps an ordered list of choice strings and stores the single chosen
 * value in the bundle under the key "_". The value that setValue stores is what addRows reports in
 * its summary row and what isCompleted tests, while createFragment passes only the page key to
 * ChoiceFragment.
 */
package app.support;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multiple choice page
 */
public class ChoicePage extends FormItem {

    /**
     * Choices in insertion order; duplicates are kept, so getItem indexes follow the order of the
     * addItems calls.
     */
    protected ArrayList<String> items = new ArrayList<>();

    //---------------------------------------------------
    // Create a page
    //---------------------------------------------------

    /**
     * Constructor
     */
    public ChoicePage(ItemListener listener, String key) {
        super(listener, key);
    }

    //---------------------------------------------------
    // Override these methods
    //---------------------------------------------------

    @Override
    public WizardPageFragment createFragment() {
        return ChoiceFragment.newInstance(getKey());
    }

    public String getItem(int i) {
        return items.get(i);
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public void addRows(ArrayList<Row> rows) {
        rows.add(new Row(getTitle(), bundle.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // An empty string counts as no choice, the same as a missing value.
        return !TextUtils.isEmpty(bundle.getString("_"));
    }

    //---------------------------------------------------
    // Set a value
    //---------------------------------------------------

    public final ChoicePage addItems(String ... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    /**
     * Passing null clears the choice, so isCompleted then returns false.
     */
    public ChoicePage setValue(String value) {
        bundle.putString("_", value);
        return this;
    }
}
