/*
 * Closes a page's alert or confirm box by confirming or cancelling its pending JsResult, as chosen
 * at construction. A button click and a dismissal both answer, so the page is not left waiting.
 */
package mp.lib.model;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Answers the widget page's alert or confirm box: confirmed, or cancelled, whichever way the box
 * is closed.
 */
final class JsResultListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final JsResult result;
	final boolean confirm;

	JsResultListener(JsResult result, boolean confirm) {
		this.result = result;
		this.confirm = confirm;
	}

	/**
	 * Both close paths end here, so the answer depends only on the confirm flag, not on which
	 * button was pressed.
	 */
	private void answer() {
		if (confirm) {
			result.confirm();
		} else {
			result.cancel();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		answer();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		answer();
	}
}
