/*
 * Reuses the AboutActivity screen and changes only its text, to help_text.
 */
package com.pelvevik.activities;

import com.pelvevik.R;

/**
 * How the app is used.
 */
public class HelpActivity extends AboutActivity {

    @Override
    protected int getTextResId() {
        return R.string.help_text;
    }
}
