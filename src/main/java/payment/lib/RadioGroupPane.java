/*
 * A single-choice pane: radio buttons for a list of options, plus an optional hidden error line,
 * where the chosen option's value becomes the pane's parameter value. createView takes fresh ids
 * from DcbActionDialogBuilder.nextId and stores them. getValue, readFrom and validate then look
 * the views up by those ids inside the dialog content. toBundle and the Bundle constructor use the
 * same keys so the pane can be saved and rebuilt, and readFrom first copies the current selection
 * into selected.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import payment.lib.DcbActionDialogBuilder.Option;

public class RadioGroupPane extends Pane {
	private int groupId = -1;
	private int[] optionIds;
	private int errorViewId = -1;
	
	private String param;
	private int selected;
	private int expected;
	private String errorLabel;
	private Option[] options;
	private boolean remember;

	/**
	 * A missing SELECTED reads as 0, and a missing EXPECTED reads as -1, which turns validation
	 * off.
	 */
	protected RadioGroupPane(Bundle b) {
		param = b.getString("com.fortumo.android.key.PARAM");
		selected = b.getInt("com.fortumo.android.key.SELECTED");
		expected = b.getInt("com.fortumo.android.key.EXPECTED", -1);
		errorLabel = b.getString("com.fortumo.android.key.ERROR_LABEL");
		remember   = b.getBoolean("com.fortumo.android.key.REMEMBER");

		int size = b.getInt("com.fortumo.android.key.COUNT");
		options = new Option[size];
		optionIds = new int[size];
		for (int i = 0; i < size; ++ i) {
			String optionLabel = b.getString("com.fortumo.android.key.LABEL" + i);
			String optionValue = b.getString("com.fortumo.android.key.VALUE" + i);
			options[i] = new Option(optionLabel, optionValue); 
		}
	}
	
	protected RadioGroupPane(String param, Option[] options, int selected, 
			int expected, String errorLabel, boolean remember) {
		this.param = param;
		this.options = options;
		this.selected = selected;
		this.expected = expected;
		this.errorLabel = errorLabel;
		optionIds = new int[options.length];
		this.remember = remember;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public View createView(Context context, UiFactory factory) {
		// A remembered value that equals an option's value overrides selected; with no match,
		// selected is kept.
		final String userInput = DcbActionDialogBuilder.getUserInput(context, param);
		if (!TextUtils.isEmpty(userInput)) {
			for (int i = 0; i < options.length; ++ i) {
				if (userInput.equals(options[i].value)) {
					selected = i;
					break;
				}
			}
		}
		
		RadioGroup group = new RadioGroup(context);
		group.setId(groupId = DcbActionDialogBuilder.nextId());
		for (int i = 0; i < options.length; ++ i) {
			RadioButton rb = factory.createRadioButton();
			rb.setText(options[i].label);
			rb.setId(optionIds[i] = DcbActionDialogBuilder.nextId());
			group.addView(rb);
			// If selected lies outside 0 to options.length - 1, no button starts checked.
			if (selected == i) {
				rb.setChecked(true);
			}
		}
		
		// Without an error label no error view is made, so validate finds none and passes.
		if (errorLabel != null) {
			TextView errorView = new TextView(context);
			errorView.setTextColor(Color.RED);
			errorView.setText(errorLabel);
			errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
			errorView.setVisibility(View.GONE);

			group.addView(errorView);
		}
		
		return group;
	}

	@Override
	public String getParam() { return param; }
	@Override
	public String getValue(View view) {
		
		RadioGroup group = (RadioGroup)view.findViewById(groupId);
		if (group == null) {
			Logger.instance.error("RadioGroupPane.getValue(View) : radioGroupIsn't found");
			return null;
		}

		// Nothing checked maps to index 0. For example, with options A and B and no selection, A's
		// value is returned.
		Option option = options[getSelectedIndex(group)];
		
		return option != null? option.value : null;
	}
	
	@Override
	public Bundle readFrom(View view) {
		RadioGroup group = (RadioGroup)view.findViewById(groupId);

		if (group != null) {
			this.selected = getSelectedIndex(group);
		}
		
		return toBundle();
	}
	
	// index of the checked option, 0 if none is checked
	private int getSelectedIndex(RadioGroup group) {
		int groupDomain = 0;
		int checkedId = group.getCheckedRadioButtonId();
		for (int i = 0; i < optionIds.length; ++ i) {
			if (optionIds[i] == checkedId) {
				groupDomain = i;
				break;
			}
		}
		
		return groupDomain;
	}

	@Override
	public Bundle toBundle() {
		Bundle b = new Bundle();
		
		b.putString("com.fortumo.android.key.PARAM", param);
		b.putInt("com.fortumo.android.key.SELECTED", selected);
		b.putInt("com.fortumo.android.key.EXPECTED", expected);
		b.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
		b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
		
		b.putInt("com.fortumo.android.key.COUNT", options.length);
		for (int i = 0; i < options.length; ++ i) {
			b.putString("com.fortumo.android.key.LABEL" + i, options[i].label);
			b.putString("com.fortumo.android.key.VALUE" + i, options[i].value);
		}
		
		return b;
	}
	
	@Override
	public boolean validate(View view) {
		RadioGroup group = (RadioGroup)view.findViewById(groupId);
		TextView errorView = (TextView)view.findViewById(errorViewId);

		if (group == null || errorView == null) {
			return true;
		}
		
		// An expected value of -1 accepts any choice, and an empty error label also turns the
		// check off.
		if (expected == -1 || TextUtils.isEmpty(errorLabel)) {
			return true;
		}
		
		// getSelectedIndex counts nothing checked as index 0, so a check is required as well.
		if (group.getCheckedRadioButtonId() != View.NO_ID && getSelectedIndex(group) == expected) {
			errorView.setVisibility(View.GONE);
			return true;
		} else {
			errorView.setVisibility(View.VISIBLE);
		}
		
		return false;
	}
	
	@Override
	public boolean isRemember() { return remember; }
}
