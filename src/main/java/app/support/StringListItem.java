/*
 * Multi-choice form page that stores its selections as a string list under key "_" in the bundle.
 * It opens a checklist fragment, shows the choices as one comma-separated summary row, and is
 * complete when at least one choice exists.
 */
package app.support;

import java.util.ArrayList;
import java.util.Iterator;

public final class StringListItem extends ChoicePage {
    public StringListItem(ItemListener itemHost, String string) {
        super(itemHost, string);
    }

    @Override
    public final WizardPageFragment createFragment() {
        return CheckListFragment.newInstance(this.getKey());
    }

    @Override
    public final void addRows(ArrayList<Row> rows) {
        StringBuilder builder = new StringBuilder();
        ArrayList<String> stringArrayList = this.bundle.getStringArrayList("_");
        if (stringArrayList != null && stringArrayList.size() > 0) {
            Iterator<String> iterator = stringArrayList.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                // The separator goes before every value except the first, so ["a", "b", "c"]
                // becomes "a, b, c".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(value);
            }
        }
        // A missing or empty list still adds a row, with an empty summary.
        rows.add(new Row(this.getTitle(), builder.toString(), this.getKey()));
    }

    @Override
    public final boolean isCompleted() {
        ArrayList<?> stringArrayList;

        return (stringArrayList = this.bundle.getStringArrayList("_")) != null && stringArrayList.size() > 0;
    }
}
