/*
 * Handles the user dismissing the payment widget dialog. It blanks the widget WebView, then starts
 * one billing status poll whose result goes to PaymentResultListener, which reads and clears the
 * shared PaymentState.
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import mobilepayment.MpActivity;
import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.Logger;

final class CancelListener implements DialogInterface.OnCancelListener {
	final Widget.PaymentState state;
	final MpActivity activity;
	final Payment payment;
	
	CancelListener(Widget.PaymentState state, MpActivity activity, Payment payment) {
		this.state = state;
		this.activity = activity;
		this.payment = payment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
    	// A non-null poller means a poll from an earlier cancel is still running, so a repeated
    	// cancel does nothing; PaymentResultListener sets it back to null when the poll reports.
    	if (state.poller == null) {
            try
            {
                // Id 1 is the id Widget.createDialog gives the WebView. The clients are detached
                // first so the blank page load fires no widget callbacks.
                WebView webView = (WebView) ((Dialog) dialog).findViewById(1);
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.loadUrl("about:blank");
            }
            catch (Exception e)
            {
                Logger.warn("Widget.onCancel", e);
            }
            // Dialog 0 stays up until PaymentResultListener removes it.
            activity.showDialog(0);
    		state.database = Database.getInstance(activity.getApplicationContext());
    		state.poller = new BillingStatusPoller(activity,
    				state.database.getDatabase());
    		state.poller.poll(payment, new PaymentResultListener(this), false, 1, true);
    	}
	}
}
