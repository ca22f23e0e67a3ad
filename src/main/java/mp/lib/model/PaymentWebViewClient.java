/*
 * Drives the widget WebView's page events for the hosting MpActivity: it removes dialog 0 once a
 * page finishes, hands sms: links to the system, and ends the activity with an error when a page
 * fails to load.
 */
package mp.lib.model;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import mobilepayment.MpActivity;
import mobilepayment.Statistics;
import payment.lib.Logger;
import payment.lib.ResourceManager;

final class PaymentWebViewClient extends WebViewClient {
	final MpActivity activity;
	
	PaymentWebViewClient(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		activity.removeDialog(0);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// sms: links open in the device's messaging app through an ACTION_VIEW intent; returning
		// true stops the WebView from loading them itself, while every other URL returns false and
		// loads in place.
		if (url.startsWith("sms:")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
            return true;
		}
		return false;
    }
    
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Statistics.addEvent("Widget load failed");
		Logger.instance.warn("Received error: " + errorCode + ' ' + description);
		Toast.makeText(view.getContext(), ResourceManager.getString(view.getContext(), "fetching_fail_no_data", new String[0]), Toast.LENGTH_LONG).show();
		// A load error logs a statistics event, shows a long toast and finishes the activity
		// through finishWithError.
		activity.finishWithError();
	}
    
	@Override
	public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    	Logger.instance.info("UnhandledKeyEvent!");
    }
}
