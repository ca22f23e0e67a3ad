/*
 * Keeps the trimmed text from the last edit and counts the input as valid once that text is
 * non-empty.
 */
package app.support;

import android.text.Editable;
import android.text.Spanned;

class TrimmedTextWatcher implements InputValidator {
	String text;

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		return null;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final boolean isValid() {
		return !isEmpty();
	}

	@Override
	public boolean isEmpty() {
		return text == null || text.length() == 0;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimming first means input of only spaces, such as "   ", becomes "", so isEmpty is true
		// and isValid returns false.
		text = s.toString().trim();

	}

	@Override
	public final String getText() {
		return text;
	}
}
