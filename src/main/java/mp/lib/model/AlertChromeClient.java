/*
 * Replaces the WebView's default JavaScript alert and confirm boxes with native AlertDialogs whose
 * button labels come from ResourceManager. Each dialog settles the pending JsResult through a
 * JsResultListener, so the page's script waits until the user answers or cancels.
 */
package mp.lib.model;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import payment.lib.Logger;
import payment.lib.ResourceManager;

final class AlertChromeClient extends WebChromeClient {
	@Override
	public final boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Logger.instance.info("JsAlert: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(message);
		// Both the OK button and cancelling the dialog settle the alert with true, since an alert
		// has only one outcome.
		builder.setPositiveButton(ResourceManager.getString(view.getContext(), "ok", new String[0]), new JsResultListener(result, true));
		builder.setCancelable(true);
		builder.setOnCancelListener(new JsResultListener(result, true));
		AlertDialog dialog = builder.create();
		dialog.show();
		// Returning true tells WebView the alert is handled here, so it shows no box of its own
		// and waits on the JsResult.
		return true;
	}
	
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		Logger.instance.info("JsConfirm: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(message);
		builder.setPositiveButton(ResourceManager.getString(view.getContext(), "yes", new String[0]), new JsResultListener(result, true));
		builder.setNegativeButton(ResourceManager.getString(view.getContext(), "no", new String[0]), new JsResultListener(result, false));
		builder.setCancelable(true);
		// Cancelling a confirm counts as the negative answer, so the script sees false, the same
		// as pressing "no".
		builder.setOnCancelListener(new JsResultListener(result, false));
		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}
}
