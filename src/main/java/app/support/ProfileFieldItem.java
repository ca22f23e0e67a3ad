/*
 * Form item for a name and an email. It opens a customer-info fragment keyed by this item, shows
 * both values as summary rows, and is complete once a name is present.
 */
package app.support;

import android.text.TextUtils;

import java.util.ArrayList;

public final class ProfileFieldItem extends FormItem {
    public ProfileFieldItem(ItemListener itemHost, String string) {
        super(itemHost, string);
    }

    @Override
    public final WizardPageFragment createFragment() {
        return CustomerInfoFragment.newInstance(this.getKey());
    }

    @Override
    public final void addRows(ArrayList<Row> rows) {
        rows.add(new Row("Your name", this.bundle.getString("name"), this.getKey(), -1));
        rows.add(new Row("Your email", this.bundle.getString("email"), this.getKey(), -1));
    }

    @Override
    public final boolean isCompleted() {
        // The email is not checked; a null or empty name leaves the item incomplete.
        return !TextUtils.isEmpty(this.bundle.getString("name"));
    }
}
