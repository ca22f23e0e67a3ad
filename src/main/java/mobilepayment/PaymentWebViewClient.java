package mobilepayment;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import payment.lib.Logger;

class PaymentWebViewClient extends WebViewClient
{
    final MpActivity activity;

    PaymentWebViewClient(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Logger.log.debug("Url: " + url);
        // Matched case-insensitively. The terms link is handled here and not loaded; the WebView
        // goes on loading every other URL.
        if (url.equalsIgnoreCase("payment:dialog/terms"))
        {
            // show the "terms of use" in a separate dialog
            Dialog dlg = activity.createPriceDialog(-1);
            dlg.setOnKeyListener(MpActivity.dialogKeyListener);
            dlg.show();
            return true;
        }
        return false;
    }
}
