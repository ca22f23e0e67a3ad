/*
 * A read-only pane that renders its text as HTML in the factory's detail text view and bundles it
 * under a single TEXT key; it names no parameter, returns no value, always validates and is never
 * remembered.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class TextPane extends Pane {

    public final String text;

    protected TextPane(String text) {
        this.text = text;
    }

    protected TextPane(Bundle params) {
        text = params.getString("com.fortumo.android.key.TEXT");
    }

    @Override
    public View createView(Context context, UiFactory dialogFactory) {
        TextView textView = dialogFactory.createDetailTextView();
        // Html.fromHtml turns the markup into styled text, so tags in text are rendered rather
        // than shown.
        textView.setText(Html.fromHtml(this.text));
        return textView;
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

        params.putString("com.fortumo.android.key.TEXT", text);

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
