/*
 * Wraps the editor's commit, which writes synchronously and returns whether the write succeeded.
 */
package payment.lib;

import android.content.SharedPreferences;

public class PreferencesHelper {
    /**
     * Writes the edits at once.
     */
    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
