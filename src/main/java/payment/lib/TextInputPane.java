/*
 * A labeled text field pane whose entry becomes the pane's parameter value and can be checked
 * against a regular expression. createView builds one of two layouts. With oneRow, the label lies
 * over the field as a hint that hides once text is entered; otherwise label, field and an optional
 * error line are stacked vertically. The field and error view get ids from
 * DcbActionDialogBuilder.nextId, which getValue, readFrom and validate use to find them in the
 * dialog content. toBundle and the Bundle constructor share keys so the pane survives being saved
 * and rebuilt.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputPane extends Pane {
	private int editTextId;
	private int errorViewId;
	
	private String label;
	private String param;
	private String value;
	private String pattern;
	private String errorLabel;
	private int inputType;
	private boolean remember;
	private boolean oneRow;

	protected TextInputPane(String label, String param, String value, 
			String pattern, String errorLabel, int inputType, boolean remember) {
		this.label = label;
		this.param = param;
		this.value = value;
		this.pattern = pattern;
		this.errorLabel = errorLabel;
		this.inputType = inputType;
		this.remember = remember;
	}
	
	/**
	 * These keys must stay identical to the ones toBundle writes. REMEMBER falls back to the
	 * field's current value, which is still false at this point.
	 */
	protected TextInputPane(Bundle b) {
		label = b.getString("com.fortumo.android.key.LABEL");
		param = b.getString("com.fortumo.android.key.PARAM");
		value = b.getString("com.fortumo.android.key.VALUE");
		errorLabel = b.getString("con.fortumo.android.key.ERROR_LABEL");
		pattern    = b.getString("con.fortumo.android.key.PATTERN");
		inputType  = b.getInt("com.fortumo.android.key.TYPE", 0);
		remember   = b.getBoolean("com.fortumo.android.key.REMEMBER", remember);
		oneRow	   = b.getBoolean("com.fortumo.android.key.ONE_ROW", false);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public View createView(Context context, UiFactory factory) {
		// Only a non-empty remembered value replaces the given one.
		String userInput = DcbActionDialogBuilder.getUserInput(context, param);
		if (!TextUtils.isEmpty(userInput)) {
			value = userInput;
		}
		
		LinearLayout layout = null;
		
		final TextView textView = new TextView(context);
		int padding = ResourceManager.dpToPx(context, 12);

		textView.setLayoutParams(
				new ViewGroup.LayoutParams(
						   ViewGroup.LayoutParams.MATCH_PARENT, 
						   ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(label);
		textView.setTextSize(15f);
		textView.setPadding(0, 0, 0, ResourceManager.dpToPx(context, 6));
		
		final EditText editText = factory.createEditText();
		editText.setLayoutParams(
				new ViewGroup.LayoutParams(
						   ViewGroup.LayoutParams.MATCH_PARENT, 
						   ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setId(editTextId = DcbActionDialogBuilder.nextId());
		editText.setText(value);
		editText.setTextSize(15f);
		
		editText.setTextColor(Color.WHITE);
		editText.setInputType(inputType);
		
		// Created in both layouts but added only to the two-row one. In the one-row layout,
		// validate therefore finds no error view and uses setError on the field instead.
		TextView errorView = new TextView(context);
		errorView.setTextColor(Color.RED);
		errorView.setText(errorLabel);
		errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
		errorView.setVisibility(View.GONE);
		
		if (oneRow) {
			// the label is laid over the edit text as a hint
			padding = ResourceManager.dpToPx(context, 12);
			
			textView.setPadding(
					padding, 
					ResourceManager.dpToPx(context, 8), 
					padding, 
					ResourceManager.dpToPx(context, 8));
			
			// Semi-transparent white: an alpha of 0x99 over white.
			textView.setTextColor(0x99FFFFFF);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			
			TextWatcher watcher = new HintVisibilityWatcher(this, textView);
			editText.addTextChangedListener(watcher);
			// Run once by hand so that a prefilled value hides the hint from the start.
			watcher.afterTextChanged(editText.getText());
			
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setPadding(0, 
					ResourceManager.dpToPx(context, 8), 
					0, 
					ResourceManager.dpToPx(context, 8));
			// Because it is added after the field, the label is drawn on top of it.
			frameLayout.addView(editText);
			frameLayout.addView(textView);
			
			return frameLayout;
		}
		
		// Only the two-row layout gets this watcher.
		editText.addTextChangedListener(new ErrorHidingWatcher(this, errorView));

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textView);
		layout.addView(editText);
		if (errorLabel != null) {
			layout.addView(errorView);
		}
		
		return layout;
	}
	@Override
	public String getParam() { return param; }
	@Override
	public String getValue(View view) {
		EditText editText = (EditText)view.findViewById(editTextId);
		
		return editText.getText().toString();
	}
	
	@Override
	public Bundle readFrom(View view) {
		EditText editText = (EditText)view.findViewById(editTextId);
		
		// If the field is not found, the last known value is kept and saved.
		if (editText != null) {
			value = editText.getText().toString();
		}

		return toBundle();
	}
	
	@Override
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("com.fortumo.android.key.LABEL", label);
		b.putString("com.fortumo.android.key.PARAM", param);
		b.putString("com.fortumo.android.key.VALUE", value);
		b.putString("con.fortumo.android.key.ERROR_LABEL", errorLabel);
		b.putString("con.fortumo.android.key.PATTERN", pattern);
		b.putInt("com.fortumo.android.key.TYPE", inputType);
		b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
		b.putBoolean("com.fortumo.android.key.ONE_ROW", oneRow);
		
		return b;
	}
	
	@Override
	public boolean validate(View view) {
		Logger.instance.debug("Verifying input pane. Pattern = " + pattern);
		EditText editText = (EditText)view.findViewById(editTextId);
		TextView errorView = (TextView)view.findViewById(errorViewId);
		
		// No pattern means any text passes.
		if (editText == null || TextUtils.isEmpty(pattern)) {
			Logger.instance.debug("Can't find edit text.");
			return true;
		}
		
		// matches requires the whole text to match. For example, the pattern [0-9]{5} accepts
		// 12345 but not 123456.
		if (editText.getText().toString().matches(pattern)) {
			editText.setError(null);
			return true;
		} else {
			if (errorView == null) {
				editText.setError(errorLabel);
			} else {
				errorView.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}
	
	@Override
	public boolean isRemember() { 
		return remember;
	}
	
	/**
	 * Read only by createView, so it must be set before the view is built; the Builder passes the
	 * inverse of twoRows.
	 */
	public void setOneRow(boolean oneRow) {
		this.oneRow = oneRow;
	}
}
