/*
 * A pane that shows HTML from source in a transparent WebView, with a listener its WebViewClient
 * can reach. Like TextPane it adds no parameter or value, always validates, is not remembered and
 * bundles only the source.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebPane extends Pane {

    BillingDialogListener listener;

    private String source;

    public WebPane(String source) {
        this.source = source;
    }

    public WebPane(Bundle params) {
        this.source = params.getString("com.fortumo.android.key.SOURCE");
    }

    @Override
    public View createView(Context context, UiFactory dialogFactory) {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);

        // change color of the text to the primary dark text color
        int textColor = context.getResources().getColor(android.R.color.primary_text_dark);
        // compose the source html
        String html = "<font color=\"rgb(" + Color.red(textColor) + "," + Color.green(textColor) + "," + Color.blue(textColor) + ")\">" + source + "</font>";
        // Loads the string as UTF-8 HTML with an empty base URL and an empty history URL.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is given this pane, through which it can reach the listener set by
        // setListener; that field has package access.
        webView.setWebViewClient(new WebPaneClient(this));

        return webView;
    }

    public void setListener(BillingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public String getValue(View paneView) {
        return null;
    }

    @Override
    public Bundle readFrom(View paneView) {
        return toBundle();
    }

    @Override
    public Bundle toBundle() {
        Bundle params = new Bundle();

        params.putString("com.fortumo.android.key.SOURCE", this.source);

        return params;
    }

    @Override
    public boolean validate(View paneView) {
        return true;
    }

    @Override
    public boolean isRemember() {
        return false;
    }
}
