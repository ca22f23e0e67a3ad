/*
 * Applies the amount typed into the custom limit dialog to the monthly or travel limit of a usage
 * entry.
 */
package app.support;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.content.DialogInterface;

import com.pelvevik.R;

import java.util.Locale;

final class CustomLimitListener implements android.content.DialogInterface.OnClickListener {
    final AppDetailFragment fragment;
    final EditText amountText;
    final AppDetailFragment.LimitSpinner limit;
    final int previousPosition;
    final Spinner unitSpinner;
    final DataUsageEntry entry;

    public CustomLimitListener(AppDetailFragment fragment, EditText amountText, AppDetailFragment.LimitSpinner limit, int previousPosition, Spinner unitSpinner, DataUsageEntry entry) {
        this.fragment = fragment;
        this.amountText = amountText;
        this.limit = limit;
        this.previousPosition = previousPosition;
        this.unitSpinner = unitSpinner;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long limit = 0;

        // An empty field quietly returns the spinner to the last applied position without storing
        // anything.
        if (amountText.getText().length() == 0) {
            AppDetailFragment.setSpinnerSelection(this.limit, previousPosition);
            return;
        }
        long amount = Integer.parseInt(amountText
                .getText().toString());

        // Index 0 is kB; for example, 300 in MB gives 1024 * 1024 * 300 = 314,572,800 bytes.
        if (unitSpinner.getSelectedItemPosition() == 0) {
            // kB
            limit = 1024 * amount;
        } else {
            // MB
            limit = 1024 * 1024 * amount;
        }

        String name = String.format(
                Locale.getDefault(),
                fragment.getString(R.string.custom_1d),
                ByteFormatter
                        .formatLimit(limit));
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) this.limit.spinner
                .getAdapter();
        // Position 1 is relabelled with the formatted amount, and the spinner stays on it.
        adapter.remove(adapter.getItem(1));
        adapter.insert(name, 1);
        // The spinner is matched by identity against the fragment's monthly one. Any other spinner
        // is taken as the period one and gets the travel-period explanation first.
        if (this.limit.equals(fragment.monthlyLimit)) {
            entry.setMonthlyLimit(limit);
        } else {
            fragment.showTravelPeriodDialog();
            entry.setTravelLimit(limit);
        }
    }
}
