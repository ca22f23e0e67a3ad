/*
 * Handles a click in the travel period dialog: it stores the opt-out flag when the checkbox is
 * ticked and then dismisses the dialog.
 */
package app.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.pixplicity.dinolib.app.DinoApplication;

/**
 * Closes the travel period dialog; with "don't ask again" checked the dialog is not shown again.
 */
public final class DontAskClickListener implements View.OnClickListener {

    private final Dialog dialog;
    private final CheckBox doNotAsk;

    public DontAskClickListener(Dialog dialog, CheckBox doNotAsk) {
        this.dialog = dialog;
        this.doNotAsk = doNotAsk;
    }

    @Override
    public void onClick(View v) {
        if (doNotAsk.isChecked()) {
            // Saves travel_dialog_do_not_ask as true in the private "preferences" file. commit
            // writes synchronously on the calling thread. An unticked box leaves any earlier value
            // untouched.
            DinoApplication.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("travel_dialog_do_not_ask", true).commit();
        }
        // The dialog is dismissed whether or not the box is ticked.
        dialog.dismiss();
    }
}
