/*
 * Shows a four-step onboarding wizard built on WizardActivity. onCreate inflates the layout and
 * hands its pager, step strip and next/previous buttons to setUpWizard, and createWizardModel
 * supplies the pages. Each page is an anonymous SimplePage that holds a title string and returns
 * its own image and body resources. When the wizard reports completion, the activity closes
 * itself.
 */
package com.pelvevik.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import app.support.ItemListener;
import app.support.PageFactory;
import app.support.SimplePage;
import app.support.WizardModel;
import app.support.WizardPageCallbacks;
import app.support.WizardPageList;
import com.example.android.wizardpager.wizard.WizardActivity;
import com.example.android.wizardpager.wizard.ui.StepPagerStrip;
import com.pelvevik.R;

public class OnboardingActivity extends WizardActivity implements ItemListener, PageFactory, WizardPageCallbacks.PageCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the pager, strip, next_button and prev_button ids, because
        // findViewById returns null for any that are missing and those nulls go straight to
        // setUpWizard.
        setContentView(R.layout.activity_onboarding);

        final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        final StepPagerStrip mTabs = (StepPagerStrip) findViewById(R.id.strip);
        final Button mNextButton = (Button) findViewById(R.id.next_button);
        final Button mPrevButton = (Button) findViewById(R.id.prev_button);

        setUpWizard(mPager, mTabs, mNextButton, mPrevButton);
    }

    @Override
    public final WizardModel createWizardModel() {
        return new WizardModel(this) {

            @Override
            protected final WizardPageList createPages() {
                // Pages are added in step order, 1 through 4, and each pairs a title with the
                // image and body of the same step number.
                WizardPageList pages = new WizardPageList();
                // The title is resolved through the activity's getString. Inside the model's
                // anonymous class, this refers to the model, which is passed as the page's first
                // argument.
                pages.add(new SimplePage(this, OnboardingActivity.this.getString(R.string.wizard_step_1_title)) {

                    @Override
                    public final int getImageResId() {
                        return R.drawable.im_wizard_step_1;
                    }

                    @Override
                    public final int getBodyResId() {
                        return R.string.wizard_step_1_body;
                    }

                });
                pages.add(new SimplePage(this, OnboardingActivity.this.getString(R.string.wizard_step_2_title)) {

                    @Override
                    public final int getImageResId() {
                        return R.drawable.im_wizard_step_2;
                    }

                    @Override
                    public final int getBodyResId() {
                        return R.string.wizard_step_2_body;
                    }

                });
                pages.add(new SimplePage(this, OnboardingActivity.this.getString(R.string.wizard_step_3_title)) {

                    @Override
                    public final int getImageResId() {
                        return R.drawable.im_wizard_step_3;
                    }

                    @Override
                    public final int getBodyResId() {
                        return R.string.wizard_step_3_body;
                    }

                });
                pages.add(new SimplePage(this, OnboardingActivity.this.getString(R.string.wizard_step_4_title)) {

                    @Override
                    public final int getImageResId() {
                        return R.drawable.im_wizard_step_4;
                    }

                    @Override
                    public final int getBodyResId() {
                        return R.string.wizard_step_4_body;
                    }

                });
                return pages;
            }

            @Override
            public final boolean hasReviewStep() {
                return false;
            }

        };
    }

    @Override
    public final void onWizardFinished() {
        finish();
    }

}
