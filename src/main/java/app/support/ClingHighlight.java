/*
 * Draws a tour highlight in two parts: a transparent hole cut into the canvas at the point, and a
 * tinted drawable centred there. updateBounds must run before draw, because draw uses the
 * rectangle it sets. updateBounds also keeps a copy of that rectangle grown by factor k, which
 * getBounds returns. Both parts are drawn under a matrix that scales around the point, and the
 * canvas matrix is reset afterwards.
 */
package app.support;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class ClingHighlight implements ClingRenderer {
  private final Paint clearPaint;

  private final Drawable drawable;
  private Rect touchBounds;
  private Rect scaledBounds;

  public ClingHighlight(Resources resources, int highLightBgColor) {
    // The CLEAR mode makes anything drawn with this paint erase pixels to transparent, so the
    // circle punches a hole in the overlay.
    PorterDuffXfermode clearPorterDuff = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    clearPaint = new Paint();
    clearPaint.setColor(0xffffff);
    clearPaint.setAlpha(0);
    clearPaint.setXfermode(clearPorterDuff);
    clearPaint.setAntiAlias(true);

    drawable = resources.getDrawable(R.drawable.cling_bleached);
    // MULTIPLY tints the bleached drawable with the highlight colour.
    drawable.setColorFilter(highLightBgColor, PorterDuff.Mode.MULTIPLY);
  }

  @Override
  public final void draw(Canvas canvas, float x, float y, float scale, float radius) {
    Matrix m = new Matrix();
    m.postScale(scale, scale, x, y);
    canvas.setMatrix(m);
    // On versions before HONEYCOMB no hole is cut, and only the drawable is drawn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      canvas.drawCircle(x, y, radius, clearPaint);
    }
    drawable.setBounds(this.touchBounds);
    
    
    drawable.draw(canvas);
    canvas.setMatrix(new Matrix());
  }

  @Override
  public final boolean updateBounds(float x, float y, float k) {
    if (this.touchBounds == null) {
      this.touchBounds = new Rect();
    }
    int cX = (int) x;
    int cY = (int) y;

    int width = drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight();
   
    // Unchanged when the rect would sit where it already is.
    if (touchBounds.left == cX - (width / 2) && touchBounds.top == cY - (height / 2)) {
      return false;
    }
    touchBounds.left = cX - (width / 2);
    touchBounds.top = cY - (height / 2);
    touchBounds.right = cX + (width / 2);
    touchBounds.bottom = cY + (height / 2);
    scaledBounds = new Rect(touchBounds);
    if (k != 1f) {
      // Each side moves out by half the extra size. For example, a 100-pixel-wide rectangle with k
      // = 1.5 gives dX = 50, so left and right each move out by 25. The compound assignments
      // truncate the results to int.
      float dX = (scaledBounds.right - scaledBounds.left) * (k - 1f);
      float dY = (scaledBounds.bottom - scaledBounds.top) * (k - 1f);
      scaledBounds.top -= dY / 2f;
      scaledBounds.bottom += dY / 2f;
      scaledBounds.left -= dX / 2f;
      scaledBounds.right += dX / 2f;
    }

    return true;
  }

  @Override
  public final Rect getBounds() {
    return scaledBounds;
  }
}
