package com.pelvevik.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.pelvevik.R;

/**
 * Information about the app.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        text.setText(getTextResId());
        setContentView(text);
    }

    protected int getTextResId() {
        return R.string.about_text;
    }

    @Override
    public boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public boolean isHomeUpEnabled() {
        return true;
    }
}
