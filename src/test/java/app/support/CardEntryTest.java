/*
 * Drives card and name entry through real EditTexts; a CardNumberWatcher both filters each
 * keystroke and watches the result, so the tests check the text left in the field as well as the
 * watcher's verdict. A last test checks that an orientation listener hands its angle to the
 * scanner activity.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import io.card.payment.CardIOActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** F6: card-number entry spaces and checks the number. */
@RunWith(RobolectricTestRunner.class)
// card.io's classes carry no stack map frames; instrumenting them lets the JVM verify them.
@Config(application = Application.class, instrumentedPackages = "io.card.payment")
public class CardEntryTest {

    /**
     * Installs one watcher as the field's only filter and as a text listener, then appends digits
     * one at a time so each passes the filter like typed input.
     */
    private static CardNumberWatcher type(EditText field, String digits) {
        CardNumberWatcher watcher = new CardNumberWatcher();
        field.setFilters(new InputFilter[] {watcher});
        field.addTextChangedListener(watcher);
        for (char digit : digits.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        return watcher;
    }

    @Test
    public void numberIsSpacedAndChecked() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // Seventeen digits go in but only sixteen stay, grouped in fours; the extra digit is
        // refused.
        CardNumberWatcher watcher = type(field, "41111111111111119");
        assertEquals("4111 1111 1111 1111", field.getText().toString());
        assertTrue(watcher.isValid());
        assertFalse(watcher.isEmpty());
        assertTrue(new CardNumberWatcher().isEmpty());
    }

    @Test
    public void badLuhnDigitAndShortOrUnknownNumbersAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Same length as the valid number but with a different last digit, so the Luhn check fails
        // while the field is still non-empty.
        CardNumberWatcher badDigit = type(new EditText(app), "4111111111111112");
        assertFalse(badDigit.isValid());
        assertFalse(badDigit.isEmpty());

        // A 15-digit number starting 37 is accepted and grouped 4-6-5.
        EditText amex = new EditText(app);
        assertTrue(type(amex, "378282246310005").isValid());
        assertEquals("3782 822463 10005", amex.getText().toString());

        // Six digits of a known prefix are too short; a lone 9 matches no known prefix, so the
        // filter keeps it out of the field.
        assertFalse(type(new EditText(app), "411111").isValid());
        EditText unknown = new EditText(app);
        type(unknown, "9");
        assertEquals("", unknown.getText().toString());
    }

    @Test
    public void trimmedFieldNeedsText() {
        TrimmedTextWatcher watcher = new TrimmedTextWatcher();
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(watcher);
        // Whitespace alone counts as empty and invalid; getText returns the value trimmed.
        field.setText("   ");
        assertFalse(watcher.isValid());
        assertTrue(watcher.isEmpty());
        field.setText("  Ada ");
        assertTrue(watcher.isValid());
        assertFalse(watcher.isEmpty());
        assertEquals("Ada", watcher.getText());
    }

    @Test
    public void orientationReachesTheScanner() {
        CardIOActivity activity = Robolectric.buildActivity(CardIOActivity.class).setup().get();
        new CardOrientationListener(activity, activity).onOrientationChanged(90);
        assertEquals(90, activity.orientation);
    }
}
