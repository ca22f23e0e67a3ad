/*
 * Watches a PIN input and reacts once, the first time the text reaches expectedLength characters
 * or the overridable isComplete filter accepts it. At that moment it marks the PIN complete and,
 * if beforeTextChanged flagged the edit, moves focus to the next focusable view below. After
 * completion both callbacks stop updating state for the rest of the watcher's life.
 */
package payment.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

public class PinTextWatcher implements TextWatcher {
    private int expectedLength;
    private View view;
    private boolean complete = false;

    private boolean deleting = false;

    public PinTextWatcher(View view, int expectedLength) {
        this.expectedLength = expectedLength;
        this.view = view;
    }

    /**
     * custom filter for PIN completion.
     * @param pin current PIN as string
     */
    public boolean isComplete(String pin) {
        // return true if needed to mark current PIN as complete
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!complete && (s.length() == expectedLength || isComplete(s.toString()))) {
            complete = true;
            // Step to the next focusable element on the screen
            if (deleting) {
                View nextView = view.focusSearch(View.FOCUS_DOWN);
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (!complete) {
            int selectionStart = Selection.getSelectionStart(s);
            int selectionEnd = Selection.getSelectionEnd(s);
            // The flag is true when one character is being inserted at the very end with no
            // selection; typing the fourth digit after "123" gives start 3 and after 1, so it is
            // true, while a paste or a mid-text edit makes it false.
            deleting = after == 1 && start == s.length()
                    && selectionStart == selectionEnd;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
