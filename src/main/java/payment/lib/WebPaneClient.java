/*
 * Web view client for a web pane that turns every followed link into a message.
 */
package payment.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A link followed in a web pane is not loaded in the pane; it is handed to the pane's listener.
 */
class WebPaneClient extends WebViewClient {
    final WebPane pane;

    WebPaneClient(WebPane pane) {
        this.pane = pane;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (pane.listener != null) {
            pane.listener.onMessage(url);
        }
        // Returning true stops the web view from loading the URL even when no listener is set, so
        // the page never navigates.
        return true;
    }
}
