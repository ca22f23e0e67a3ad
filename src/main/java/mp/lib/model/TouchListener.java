/*
 * Requests focus for a touched view that lacks it on both press and release, and returns false, so
 * the view's own touch handling still runs.
 */
package mp.lib.model;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the widget page the focus when it is touched, so its fields take typing.
 */
final class TouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) && !v.hasFocus()) {
			v.requestFocus();
		}
		return false;
	}
}
