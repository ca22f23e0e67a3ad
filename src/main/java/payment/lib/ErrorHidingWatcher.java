/*
 * A text watcher that hides the error view each time the watched text has changed.
 */
package payment.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Hides a text input pane's error text as soon as the field is edited again.
 */
class ErrorHidingWatcher implements TextWatcher {
    final TextInputPane pane;
    final View errorView;

    ErrorHidingWatcher(TextInputPane pane, View errorView) {
        this.pane = pane;
        this.errorView = errorView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including ones made in code, and only ever hides the view; it
        // never shows it again.
        errorView.setVisibility(View.GONE);
    }
}
