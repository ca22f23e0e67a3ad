package app.support;

import android.graphics.Rect;

/**
 * The shape that marks a showcase's target, placed around a point.
 */
public interface HighlightShape {

  /**
   * Places the shape around (x, y), grown by the given scale; returns whether its bounds changed.
   */
  boolean updateBounds(float x, float y, float scale);

  /**
   * The bounds from the last change, or null before the first.
   */
  Rect getBounds();
}
