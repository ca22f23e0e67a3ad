package app.support;

import android.graphics.Point;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvevik.activities.BaseActivity;

/**
 * Supplies the centre of a view in window coordinates, and uses a second view when the first is
 * not shown.
 */
public final class ViewLocationProvider implements PointProvider {

  private final View primaryView;

  private final View fallbackView;

  public ViewLocationProvider(Switch theSwitch) {
    this(theSwitch, null);
  }

  public ViewLocationProvider(View primaryView, TextView fallbackView) {
    this.primaryView = primaryView;
    this.fallbackView = fallbackView;
  }

  public ViewLocationProvider(int rootLayoutId, BaseActivity activity) {
    this.primaryView = activity.findViewById(rootLayoutId);
    this.fallbackView = null;
  }

  @Override
  public final Point getPoint() {
    int[] xy = new int[2];

    View v;
    // The fallback is used only when one was given and the primary is hidden; otherwise the
    // primary is measured even when it is hidden.
    if (fallbackView != null && primaryView.isShown() == false) {
      v = fallbackView;
    } else {
      v = primaryView;
    }

    v.getLocationInWindow(xy);
    // The centre is the top-left corner plus half the size: at (100, 200) with size 80×40 this
    // gives (140, 220).
    int x = xy[0] + v.getWidth() / 2;
    int y = xy[1] + v.getHeight() / 2;

    return new Point(x, y);
  }
}
