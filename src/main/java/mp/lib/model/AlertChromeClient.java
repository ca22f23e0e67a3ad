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
		builder.setPositiveButton(ResourceManager.getString2(view.getContext(), "ok", new String[0]), new AlertOkListener(this, result));
		builder.setCancelable(true);
		builder.setOnCancelListener(new AlertCancelListener(this, result));
		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}
	
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		Logger.instance.info("JsConfirm: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(message);
		builder.setPositiveButton(ResourceManager.getString2(view.getContext(), "yes", new String[0]), new ConfirmYesListener(this, result));
		builder.setNegativeButton(ResourceManager.getString2(view.getContext(), "no", new String[0]), new ConfirmNoListener(this, result));
		builder.setCancelable(true);
		builder.setOnCancelListener(new ConfirmCancelListener(this, result));
		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}
}
