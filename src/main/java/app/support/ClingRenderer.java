/*
 * A highlight shape that can also draw itself at a point.
 */
package app.support;

import android.graphics.Canvas;

public interface ClingRenderer extends HighlightShape {

  public void draw(Canvas canvas, float x, float y, float scale, float radius);

}
