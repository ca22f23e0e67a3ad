package com.example.android.wizardpager.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import app.support.AppResources;
import app.support.FormItem;
import app.support.ItemListener;
import app.support.PageFactory;
import app.support.WizardModel;
import app.support.WizardPageCallbacks;
import app.support.WizardPageList;
import com.example.android.wizardpager.wizard.ui.StepPagerStrip;

/**
 * An activity that shows the pages of a {@link WizardModel} in a pager, with a step strip and
 * next/previous buttons. The next button is enabled once the current page is completed; on the
 * last page it finishes the wizard.
 */
public abstract class WizardActivity extends FragmentActivity implements ItemListener, PageFactory,
        WizardPageCallbacks.PageCallback {

    protected WizardModel wizardModel;
    private ViewPager pager;
    private StepPagerStrip strip;
    private Button nextButton;
    private Button prevButton;

    public abstract WizardModel createWizardModel();

    public abstract void onWizardFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model comes first: fragments restored by super.onCreate look their pages up in it.
        wizardModel = createWizardModel();
        wizardModel.registerListener(this);
        super.onCreate(savedInstanceState);
    }

    protected void setUpWizard(ViewPager pager, StepPagerStrip strip, Button nextButton, Button prevButton) {
        this.pager = pager;
        this.strip = strip;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return wizardModel.getPages().get(position).createFragment();
            }

            @Override
            public int getCount() {
                return wizardModel.getPages().size();
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBottomBar();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = WizardActivity.this.pager.getCurrentItem();
                if (position == wizardModel.getPages().size() - 1) {
                    onWizardFinished();
                } else {
                    WizardActivity.this.pager.setCurrentItem(position + 1);
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WizardActivity.this.pager.setCurrentItem(WizardActivity.this.pager.getCurrentItem() - 1);
            }
        });
        strip.setPageCount(wizardModel.getPages().size());
        updateBottomBar();
    }

    private void updateBottomBar() {
        WizardPageList pages = wizardModel.getPages();
        int position = pager.getCurrentItem();
        strip.setCurrentPage(position);
        nextButton.setEnabled(pages.get(position).isCompleted());
        nextButton.setText(position < pages.size() - 1 ? AppResources.Strings.wizard_next
                : wizardModel.hasReviewStep() ? AppResources.Strings.wizard_review
                : AppResources.Strings.wizard_finish);
        prevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public FormItem createPage(String key) {
        return wizardModel.findByKey(key);
    }

    @Override
    public void onItemChanged(FormItem formItem) {
        updateBottomBar();
    }

    @Override
    public void onRefresh() {
        updateBottomBar();
    }
}
