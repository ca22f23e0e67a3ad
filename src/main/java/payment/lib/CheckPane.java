/*
 * Builds a check box pane for a billing form, with an optional hidden error text, and converts its
 * state to and from a Bundle so it survives recreation. createView prefers an answer stored
 * earlier for the same param over the initial checked flag, and records the ids it assigns.
 * getValue, readFrom and validate find the views by those ids, so they work only on a view built
 * by this instance's createView.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A check box whose value is "1" when checked and "0" when not. When expected is not -1, submit
 * requires the box to be in that state (1 checked, 0 unchecked).
 */
public class CheckPane extends Pane {
	private int checkBoxId;
	/**
	 * Stays -1 until createView adds an error view; with no errorLabel no error view exists, and
	 * validate passes when it finds none.
	 */
	private int errorViewId = -1;

	private String label;
	private String param;
	private boolean checked;
	private int expected;
	private String errorLabel;
	private boolean remember;

	protected CheckPane(String label, String param, boolean checked, int expected,
			String errorLabel, boolean remember) {
		this.label = label;
		this.param = param;
		this.checked = checked;
		this.expected = expected;
		this.errorLabel = errorLabel;
		this.remember = remember;
	}

	protected CheckPane(Bundle b) {
		label = b.getString("com.fortumo.android.key.LABEL");
		param = b.getString("com.fortumo.android.key.PARAM");
		checked = b.getBoolean("com.fortumo.android.key.CHECKED");
		// A missing EXPECTED key reads as -1, meaning no requirement, matching what toBundle
		// writes when none was set.
		expected = b.getInt("com.fortumo.android.key.EXPECTED", -1);
		errorLabel = b.getString("com.fortumo.android.key.ERROR_LABEL");
		remember = b.getBoolean("com.fortumo.android.key.REMEMBER");
	}

	@Override
	public View createView(Context context, UiFactory factory) {
		// A stored non-empty answer overrides the constructor's checked state: "1" checks the box,
		// and anything else unchecks it.
		String userInput = DcbActionDialogBuilder.getUserInput(context, param);
		if (!TextUtils.isEmpty(userInput)) {
			checked = "1".equals(userInput);
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		CheckBox box = factory.createCheckBox();
		// The label may hold HTML markup, which Html.fromHtml renders.
		box.setText(label == null ? null : Html.fromHtml(label));
		box.setChecked(checked);
		// The generated id is kept so later lookups find this box in the pane's view.
		box.setId(checkBoxId = DcbActionDialogBuilder.nextId());
		layout.addView(box);

		if (errorLabel != null) {
			TextView errorView = new TextView(context);
			errorView.setTextColor(Color.RED);
			errorView.setText(errorLabel);
			errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
			// Hidden until validate finds the box in the wrong state.
			errorView.setVisibility(View.GONE);
			layout.addView(errorView);
		}
		return layout;
	}

	@Override
	public String getParam() { return param; }

	@Override
	public String getValue(View view) {
		CheckBox box = (CheckBox) view.findViewById(checkBoxId);
		if (box == null) {
			// With no box in this view the result is null rather than "0".
			return null;
		}
		return box.isChecked() ? "1" : "0";
	}

	@Override
	public Bundle readFrom(View view) {
		CheckBox box = (CheckBox) view.findViewById(checkBoxId);
		if (box != null) {
			// The box's current state replaces checked before bundling, so a restored pane shows
			// what the user last chose.
			checked = box.isChecked();
		}
		return toBundle();
	}

	@Override
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("com.fortumo.android.key.LABEL", label);
		b.putString("com.fortumo.android.key.PARAM", param);
		b.putBoolean("com.fortumo.android.key.CHECKED", checked);
		b.putInt("com.fortumo.android.key.EXPECTED", expected);
		b.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
		b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
		return b;
	}

	@Override
	public boolean validate(View view) {
		CheckBox box = (CheckBox) view.findViewById(checkBoxId);
		TextView errorView = (TextView) view.findViewById(errorViewId);
		// No requirement, or a view without these ids, always passes.
		if (box == null || errorView == null || expected == -1) {
			return true;
		}
		// Example: expected 1 with the box checked passes and hides the error, while expected 0
		// with it checked shows the error and fails.
		if (box.isChecked() == (expected == 1)) {
			errorView.setVisibility(View.GONE);
			return true;
		}
		errorView.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public boolean isRemember() { return remember; }
}
