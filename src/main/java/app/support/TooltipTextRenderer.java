/*
 * Lays out and draws a tooltip's title and subtitle next to a highlighted area.
 * calculateTextPosition picks the side of the anchor bounds with the most room and fills placement
 * with x, y and wrap width. drawOverlay then draws both texts there, building new DynamicLayouts
 * only when asked. The text setters wrap strings in the current TextAppearanceSpan, so a style
 * must be set before its matching text for the style to apply.
 */
package app.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

public final class TooltipTextRenderer implements TourView {
	private final float density;
	private final HighlightShape anchor;

	private final TextPaint titlePaint;
	private final TextPaint subtitlePaint;
	/**
	 * Holds x, y and text width in pixels; calculateTextPosition writes it and drawOverlay reads
	 * it.
	 */
	private final float[] placement = new float[3];

	private TextAppearanceSpan titleStyle;
	private TextAppearanceSpan subtitleStyle;

	private CharSequence titleText;
	private CharSequence subtitleText;

	private DynamicLayout titleLayout;
	private DynamicLayout subtitleLayout;

	public TooltipTextRenderer(float density, ClingRenderer anchor) {
		this.density = density;
		this.anchor = anchor;
		titlePaint = new TextPaint();
		titlePaint.setAntiAlias(true);
		subtitlePaint = new TextPaint();
		subtitlePaint.setAntiAlias(true);
	}

	@Override
	public final void drawOverlay(Canvas canvas, boolean rebuildLayouts) {
        boolean hasText;
        if(!TextUtils.isEmpty(titleText) || !TextUtils.isEmpty(subtitleText))
        {
            hasText = true;
        } else
        {
            hasText = false;
        }
        if(hasText)
        {
            float[] position = placement;
            if(!TextUtils.isEmpty(titleText))
            {
                canvas.save();
                // Layouts are built only when rebuildLayouts is true, so the first draw with text
                // must pass true, or titleLayout is still null.
                if(rebuildLayouts)
                {
                    titleLayout = new DynamicLayout(titleText, titlePaint, (int)position[2], Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
                }
                canvas.translate(position[0], position[1]);
                titleLayout.draw(canvas);
                canvas.restore();
            }
            if(!TextUtils.isEmpty(subtitleText))
            {
                canvas.save();
                if(rebuildLayouts)
                {
                    subtitleLayout = new DynamicLayout(subtitleText, subtitlePaint, (int)position[2], Layout.Alignment.ALIGN_NORMAL, 1.2F, 1.0F, true);
                }
                // subtitle is drawn below the title
                canvas.translate(position[0], position[1] + (TextUtils.isEmpty(titleText) ? 0 : titleLayout.getHeight()));
                subtitleLayout.draw(canvas);
                canvas.restore();
            }
        }
	}

	@Override
	public final void setSubtitleText(String text) {
		// A null text is ignored and the previous text is kept.
		if(text != null)
        {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(subtitleStyle, 0, spannable.length(), 0);
        subtitleText = spannable;
    }
	}

	@Override
	public final void setTitleText(String text) {
		if(text != null)
        {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(titleStyle, 0, spannable.length(), 0);
        titleText = spannable;
    }
	}

	@Override
	public final void calculateTextPosition(int width, int height, ShowcaseItem item, int scrollY) {
		final float TITLE_HEIGHT = density * 66.0F;
        Rect rect;
        int max;
        boolean useAnchorRect;
        // The anchor bounds are used unless the item hides without a position and has no position
        // (either coordinate is 1000000); then an empty Rect at the origin is used.
        if((item.x != 1000000 && item.y != 1000000) || !item.hidesWithoutPosition)
            useAnchorRect = true;
        else
            useAnchorRect = false;
        if(useAnchorRect)
            rect = anchor.getBounds();
        else
            rect = new Rect();
        // Each side's free distance is multiplied by the other screen dimension, so the sides are
        // compared as areas. On a 1080x1920 screen with bounds 100, 800, 400, 1000 the values are
        // left 192000, top 864000, right 1305600 and bottom 993600, so the right side wins.
        final int spacing[] = new int[4];
        //left
        spacing[0] = rect.left * height;
        //top
        spacing[1] = rect.top * width;
        //right
        spacing[2] = (width - rect.right) * height;
        //bottom
        spacing[3] = (height - rect.bottom) * width;
        max = 0;
        //search for highest number
        for(int i = 1; i < 4; i++)
        {
            if(spacing[i] > spacing[max])
                max = i;
        }
        
        float margin = density * 24.0F;
        // The gap shrinks as scrollY grows: at density 2 and scrollY 10, margin is 48 and textGap
        // is 28.
        float textGap = margin - scrollY * density;
        
        switch(max)
        {
        //left
        case 0: 
        	placement[0] = margin;
        	placement[1] = margin;
        	placement[2] = rect.left - margin - textGap;
            break;
        case 1://top
        	placement[0] = margin;
			// Top placement starts one title height (66 dp) below the margin.
			placement[1] = margin + TITLE_HEIGHT;
            placement[2] = width - 2.0F * margin;
            break;
        case 2://right
        	placement[0] = rect.right + textGap;
			placement[1] = margin;
            placement[2] = (width - rect.right) - margin - textGap;
            break;
        case 3://bottom
        	placement[0] = margin;
			placement[1] = rect.bottom + textGap;
            placement[2] = width - 2.0F * margin;
            break;
        }
        
        ShowcaseItem.Options target;
        // A missing options object is created and stored on the item, so this call can change the
        // item.
        if(item.options == null)
        {
            target = new ShowcaseItem.Options();
            item.options = target;
        } else
        {
            target = item.options;
        }
        // With centered text, left and right move down by a quarter of the height, while top and
        // bottom halve the width and shift right by a quarter of the width; both quarters use
        // integer division.
        if(target.centerText)
        {
            switch(max)
            {
            case 0: //left
            case 2: //right
                placement[1] = placement[1] + height / 4;
                return;
            case 1: //top
            case 3: //bottom
                placement[2] = placement[2] / 2;
                placement[0] = placement[0] + width / 4;
                return;
            }
        } else
        {
            // Without centering, only the left and right placements move down by one title height;
            // top and bottom stay as computed.
            switch(max)
            {
            default:
                return;
            case 0: //left
            case 2: //right
                placement[1] = TITLE_HEIGHT + placement[1];
                break;
            }
            return;
        }
    }
	

	@Override
	public final void setTitleStyle(Context context, int styleId) {
		titleStyle = new TextAppearanceSpan(context, styleId);
	}

	@Override
	public final void setSubtitleStyle(Context context, int styleId) {
		subtitleStyle = new TextAppearanceSpan(context, styleId);
	}

}
