/*
 * Wires four developer controls to static members of DinoApp: a button that generates random
 * usage, a checkbox for the abroad test, a checkbox for the travel start test, and a text field
 * whose button saves the user tag. Each control's starting state is set before its listener is
 * attached, so filling it in does not fire a change. The views are looked up right after
 * super.onCreate, so the layout that getContentId names must already be in place by then.
 */
package com.pelvevik.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvevik.DinoApp;
import com.pelvevik.R;

/**
 * Tools for developers, reached from the menu of debuggable builds: random usage, the travel
 * tests (acting as abroad, a test trip starting now) and the user tag of crash reports.
 */
public class DeveloperSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.bt_generate_usage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DinoApp.generateRandomUsage(DeveloperSettingsActivity.this);
            }
        });
        final CheckBox abroad = (CheckBox) findViewById(R.id.cb_travel_abroad_test);
        abroad.setChecked(DinoApp.isTravelAbroadTest());
        abroad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DinoApp.setTravelAbroadTest(checked);
            }
        });
        final CheckBox start = (CheckBox) findViewById(R.id.cb_travel_start_test);
        // The start test counts as on when a positive timestamp is stored under travel_start_test
        // in the "preferences" file, and 0 means off. The check reads this preference directly
        // while the listener writes through DinoApp, so both must use the same file and key.
        start.setChecked(getSharedPreferences("preferences", Context.MODE_PRIVATE).getLong("travel_start_test", 0) > 0);
        start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Checking the box stores the current time, so the test trip starts the moment it
                // is ticked; unchecking stores 0. For example, ticking at 1000000 ms stores
                // 1000000, which is greater than 0, so the box shows checked on the next visit.
                DinoApp.setTravelStartTest(checked ? System.currentTimeMillis() : 0);
            }
        });
        final EditText userTag = (EditText) findViewById(R.id.et_user_tag);
        userTag.setText(DinoApp.getUserTag());
        findViewById(R.id.bt_user_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is passed on only when the button is pressed, not on every edit; an
                // empty field passes an empty string.
                DinoApp.setUserTag(userTag.getText().toString());
            }
        });
    }

    @Override
    public int getContentId() {
        return R.layout.activity_developer_settings;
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
