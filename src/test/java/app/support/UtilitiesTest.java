/*
 * Checks small helpers in isolation: session ids and timeouts in SessionManager, ForwardingHandler
 * delivery through the main looper, ManifestChecker's report of undeclared activities, and that
 * Period.copyValues hands out a fresh array. Each test touches only the static or freshly built
 * object it names.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilitiesTest {

    @Test
    public void sessionKeepsItsIdWhileValidAndResetStartsAnother() {
        SessionManager.setTimeout(60_000);
        String id = SessionManager.getSessionId();
        // While the 60-second timeout holds, repeated calls return the same id.
        assertEquals(id, SessionManager.getSessionId());
        assertTrue(SessionManager.isSessionValid());
        // A negative timeout makes the current session count as expired at once.
        SessionManager.setTimeout(-1);
        assertFalse(SessionManager.isSessionValid());
        SessionManager.resetSession();
        assertNotEquals(id, SessionManager.getSessionId());
        // SessionManager keeps its timeout across tests, so it is left at 0 at the end.
        SessionManager.setTimeout(0);
    }

    @Test
    public void forwardingHandlerHandsMessagesOnOnItsLooper() {
        List<Integer> received = new ArrayList<>();
        ForwardingHandler handler = new ForwardingHandler(message -> received.add(message.what));
        handler.sendEmptyMessage(1);
        handler.sendMessage(Message.obtain(handler, 2));
        // Sending only queues the messages; nothing reaches the callback until the main looper is
        // idled.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Both arrive in send order, one from sendEmptyMessage and one from a Message aimed at the
        // handler.
        assertEquals(List.of(1, 2), received);
    }

    @Test
    public void manifestCheckerFindsTheDeclaredActivitiesAndNamesTheMissingOne() {
        ManifestChecker checker = new ManifestChecker(Robolectric.setupActivity(Activity.class));
        checker.checkRequiredActivities(List.of("com.pelvevik.activities.AppListActivity", "mobilepayment.MpActivity"));
        try {
            checker.checkRequiredActivities(List.of("com.pelvevik.activities.AppListActivity", "x.Missing"));
            fail();
        } catch (RuntimeException e) {
            // Only the missing class name appears, in brackets after the fixed prefix; the
            // declared one is not listed.
            assertEquals("Missing required activities in manifest:[x.Missing]", e.getMessage());
        }
    }

    @Test
    public void periodValuesAreACopy() {
        int[] values = Period.copyValues();
        assertArrayEquals(new int[] {Period.TYPE_ONE, Period.TYPE_TWO, Period.TYPE_THREE, Period.TYPE_FOUR}, values);
        values[0] = 9;
        // Changing the returned array leaves the next copy untouched.
        assertEquals(Period.TYPE_ONE, Period.copyValues()[0]);
    }
}
