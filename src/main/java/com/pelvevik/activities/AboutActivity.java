package com.pelvevik.activities;

import android.content.pm.PackageManager;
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
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        text.setText(getString(R.string.app_name) + " " + version + "\n\n" + getString(getTextResId()));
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
