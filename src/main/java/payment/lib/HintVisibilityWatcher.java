/*
 * Text watcher that shows the hint view while the edited text is empty and hides it otherwise,
 * using INVISIBLE so the hint keeps its place in the layout.
 */
package payment.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

class HintVisibilityWatcher implements TextWatcher {
	final TextInputPane pane;
	final TextView hintView;
	
	HintVisibilityWatcher(TextInputPane pane, TextView hintView) {
		this.pane = pane;
		this.hintView = hintView;
	}
		
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}	
	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() == 0) {
			hintView.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.INVISIBLE);
		}
	}
}
