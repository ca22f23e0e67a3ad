/*
 * A form pane that shows a drop-down of labelled options for one named parameter, with an optional
 * error line when one particular option is required. Its state (parameter, options, selection,
 * expected index, error label, remember flag) travels through a Bundle: the Bundle constructor
 * reads the same keys toBundle writes, and readFrom copies the spinner position back before
 * bundling. createView must run before getValue, readFrom or validate, because it assigns the view
 * ids they look up; it also prefers a remembered user value over the stored selection.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SelectPane extends Pane {

    private String paramName;
    private DcbActionDialogBuilder.Option[] options;
    /**
     * Index into options to show first; createView ignores values outside 0 to length-1.
     */
    private int selected;
    /**
     * The index the user must pick for validate to pass; -1 turns the check off.
     */
    private int expected;
    private String errorLabel;
    private boolean remember;

    /**
     * Assigned by createView from DcbActionDialogBuilder.nextId and -1 until then; the error id
     * stays -1 when there is no error label.
     */
    private int spinnerId = -1;
    private int errorViewId = -1;

    protected SelectPane(Bundle params) {
        // getInt without a default gives 0 for a missing SELECTED or COUNT, so a Bundle without
        // options yields an empty array; EXPECTED defaults to -1.
        this.paramName = params.getString("com.fortumo.android.key.PARAM");
        this.selected = params.getInt("com.fortumo.android.key.SELECTED");
        this.expected = params.getInt("com.fortumo.android.key.EXPECTED", -1);
        this.errorLabel = params.getString("com.fortumo.android.key.ERROR_LABEL");
        this.remember = params.getBoolean("com.fortumo.android.key.REMEMBER");

        int count = params.getInt("com.fortumo.android.key.COUNT");

        this.options = new DcbActionDialogBuilder.Option[count];

        // Options are stored as numbered pairs LABEL0 and VALUE0, LABEL1 and VALUE1, up to
        // COUNT-1.
        for (int i = 0; i < count; i++) {
            String label = params.getString("com.fortumo.android.key.LABEL" + i);
            String value = params.getString("com.fortumo.android.key.VALUE" + i);
            options[i] = new DcbActionDialogBuilder.Option(label, value);
        }
    }

    protected SelectPane(String paramName, DcbActionDialogBuilder.Option[] options, int selected, int expected, String errorLabel, boolean remember) {
        this.paramName = paramName;
        this.options = options;
        this.selected = selected;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    @Override
    public View createView(Context context, UiFactory dialogFactory) {
        // A remembered value replaces the stored selection with the index of the first option
        // whose value equals it; with option values a, b, c and remembered b, selected becomes 1.
        // Without a match the selection stays as it was.
        String remembered = DcbActionDialogBuilder.getUserInput(context, paramName);

        Logger.debug("stored valie: " + remembered);
        if (!TextUtils.isEmpty(remembered)) {
            for (int i = 0; i < options.length; i++) {
                if (remembered.equals(options[i].value)) {
                    this.selected = i;
                    break;
                }
            }
        }

        LinearLayout layout = new LinearLayout(context);
        int padding = ResourceManager.dpToPx(context, 8f);
        layout.setPadding(0, padding, 0, padding);

        Spinner spinner = dialogFactory.createSpinner();
        spinner.setId(this.spinnerId = DcbActionDialogBuilder.nextId());

        String[] values = new String[this.options.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = this.options[i].label;
        }

        ArrayAdapter<String> adapter = new OptionAdapter(this, context,
                android.R.layout.simple_spinner_item,
                values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The guard leaves the spinner on its default item when the selection is out of range or
        // -1.
        if (this.selected >= 0 && this.selected < this.options.length) {
            spinner.setSelection(this.selected);
        }

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinner);

        if (this.errorLabel != null) {
            TextView errorTextView = new TextView(context);
            errorTextView.setTextColor(Color.RED);
            errorTextView.setText(this.errorLabel);
            errorTextView.setId(this.errorViewId = DcbActionDialogBuilder.nextId());
            // The error line starts hidden; validate shows or hides it.
            errorTextView.setVisibility(View.GONE);
            layout.addView(errorTextView);
        }

        return layout;
    }

    @Override
    public String getParam() {
        return paramName;
    }

    @Override
    public String getValue(View paneView) {
        Spinner spinner = (Spinner) paneView.findViewById(this.spinnerId);
        if (spinner == null) {
            Logger.log.warn("SelectPane.getValue(View) : spinner isn't found");
            return null;
        }

        int position = spinner.getSelectedItemPosition();

        // A position of -1, meaning nothing is selected, returns null instead of indexing the
        // array.
        return position < 0 ? null : options[position].value;
    }

    @Override
    public Bundle readFrom(View paneView) {
        Spinner spinner = (Spinner) paneView.findViewById(this.spinnerId);
        if (spinner != null) {
            // Saves the live position so the next toBundle, and any pane rebuilt from it, keeps
            // the user's choice.
            this.selected = spinner.getSelectedItemPosition();
        }
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle params = new Bundle();

        params.putString("com.fortumo.android.key.PARAM", this.paramName);
        params.putInt("com.fortumo.android.key.SELECTED", this.selected);
        params.putInt("com.fortumo.android.key.EXPECTED", this.expected);
        params.putString("com.fortumo.android.key.ERROR_LABEL", this.errorLabel);
        params.putBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        // Writes the same keys the Bundle constructor reads, so the pane survives a round trip
        // through toBundle and that constructor.
        params.putInt("com.fortumo.android.key.COUNT", this.options.length);

        for (int i = 0; i < this.options.length; i++) {
            params.putString("com.fortumo.android.key.LABEL" + i, this.options[i].label);
            params.putString("com.fortumo.android.key.VALUE" + i, this.options[i].value);
        }

        return params;
    }

    @Override
    public boolean validate(View paneView) {
        TextView errorTextView = (TextView) paneView.findViewById(this.errorViewId);
        Spinner spinner = (Spinner) paneView.findViewById(this.spinnerId);

        // Missing views count as valid, including the absent error line when no label was given.
        if (errorTextView == null || spinner == null) {
            return true;
        }

        // Example: expected 1 with an error label; position 1 hides the error and passes, position
        // 0 shows it and fails. With no expected index or an empty label, every choice passes.
        if (this.expected != -1 && !TextUtils.isEmpty(this.errorLabel)) {
            if (spinner.getSelectedItemPosition() == this.expected) {
                errorTextView.setVisibility(View.GONE);
                return true;
            }
            errorTextView.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    @Override
    public boolean isRemember() {
        return this.remember;
    }
}
