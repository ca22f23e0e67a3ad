package app.support;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Contract for the tour overlay: show or hide the tour, highlight a view by id, show messages and
 * draw the overlay.
 */
public interface TourView {
	public void showTour(Context context, int idStringStop);
	
	public void showHighlight(int idViewToHighlight, int radius, ShowcaseItem callback, int animationId);
	
	public void showMessage(String id);
	
	public void hideTour(Context context, int idStringStop);
	
	public void hideMessage(String id);
	
	public void drawOverlay(Canvas canvas, boolean hasHighlight);
}
