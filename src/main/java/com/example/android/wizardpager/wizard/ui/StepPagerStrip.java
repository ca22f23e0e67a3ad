package com.example.android.wizardpager.wizard.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.support.AppResources;

/**
 * A row of tabs, one a wizard page: the pages before the current one, the current one and the
 * ones after it each in their own colour.
 */
public class StepPagerStrip extends View {

    private final Paint previousPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint nextPaint = new Paint();
    private final int tabWidth;
    private final int tabHeight;
    private final int tabSpacing;
    private int pageCount;
    private int currentPage;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        previousPaint.setColor(res.getColor(AppResources.Color.step_pager_previous_tab_color));
        selectedPaint.setColor(res.getColor(AppResources.Color.step_pager_selected_tab_color));
        nextPaint.setColor(res.getColor(AppResources.Color.step_pager_next_tab_color));
        tabWidth = res.getDimensionPixelSize(AppResources.Dimen.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(AppResources.Dimen.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(AppResources.Dimen.step_pager_tab_spacing);
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(tabHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The tabs are centred as a group.
        int left = (getWidth() - pageCount * (tabWidth + tabSpacing) + tabSpacing) / 2;
        int top = getPaddingTop();
        for (int i = 0; i < pageCount; i++) {
            Paint paint = i < currentPage ? previousPaint : i == currentPage ? selectedPaint : nextPaint;
            canvas.drawRect(left, top, left + tabWidth, top + tabHeight, paint);
            left += tabWidth + tabSpacing;
        }
    }
}
