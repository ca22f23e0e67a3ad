/*
 * Declares the factory that the library's screens use to make every dialog, button, text field and
 * selection control, so one implementation sets their look. Dialog methods take their texts and a
 * single View.OnClickListener that serves all of their buttons. setFeature passes a named setting
 * as a pair of strings.
 */
package payment.lib;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The dialogs and controls the library's screens are built from. DialogFactory draws them.
 */
public interface UiFactory {
    boolean isNookDevice();
    Dialog createBaseDialog();
    Button createDropdownButton();
    /**
     * The three button labels (ok, link and cancel) share one click listener, which must tell them
     * apart by the View it receives.
     */
    Dialog createInputDialog(String title, String message, String value, String hint, int inputType,
            String okText, String linkText, String cancelText, View.OnClickListener buttonTouch);
    Button createPositiveButton();
    Button createDefaultButton();
    Dialog createProgressDialog(String title);
    Dialog createMessageDialog(String message, View.OnClickListener buttonTouch);
    /**
     * btnTitles gives the labels of the buttons, and the one listener serves all of them.
     */
    Dialog createThreeButtonDialog(String title, String[] btnTitles, View view, View.OnClickListener buttonTouch);
    void setFeature(String feature, String value);
    Dialog createPaymentDialog(String title, Drawable itemIcon, View.OnClickListener buttonTouch);
    Button createLinkButton();
    Button createPlainButton();
    Button createLabelButton(String labelText, String buttonText);
    Spinner createSpinner();
    TextView createDetailTextView();
    TextView createTitleView(boolean isDefault);
    AutoCompleteTextView createAutoCompleteField();
    EditText createEditText();
    /**
     * data is the content the dialog shows; buttonTitles and the handler work as in the other
     * dialogs.
     */
    Dialog createWebDialog(String data, String[] buttonTitles, View.OnClickListener buttonsClickHandler);
    Dialog createPoweredDialog(String title, String[] titles, View content, View.OnClickListener buttonTouch);
    void setDialogContent(Dialog dlg, boolean addTitleArea, View content);
    CheckBox createCheckBox();
    RadioButton createRadioButton();
}
