/*
 * Returning true consumes the key, so only KEYCODE_SEARCH is swallowed; false for every other key
 * lets the dialog handle it normally.
 */
package mobilepayment;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps the search key from leaving the payment screen; every other key is handled as usual.
 */
class KeyHandler implements DialogInterface.OnKeyListener
{
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
