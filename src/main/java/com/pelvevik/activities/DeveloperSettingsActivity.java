package com.pelvevik.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvevik.DinoApp;
import com.pelvevik.R;

/**
 * Tools for developers, reached from the menu of debuggable builds.
 */
public class DeveloperSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Button generate = new Button(this);
        generate.setText(R.string.generate_random_usage);
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DinoApp.generateRandomUsage(DeveloperSettingsActivity.this);
            }
        });
        setContentView(generate);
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
