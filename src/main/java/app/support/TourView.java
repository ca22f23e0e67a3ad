package app.support;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Contract for the tour overlay's text: the title and subtitle styles and texts, where the text goes
 * beside the highlight, and drawing it.
 */
public interface TourView {
	public void setTitleStyle(Context context, int styleId);
	
	public void calculateTextPosition(int width, int height, ShowcaseItem item, int scrollY);
	
	public void setSubtitleText(String text);
	
	public void setSubtitleStyle(Context context, int styleId);
	
	public void setTitleText(String text);
	
	public void drawOverlay(Canvas canvas, boolean rebuildLayouts);
}
