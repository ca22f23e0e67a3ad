package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

import app.support.CardOrientationListener;

/**
 * Stand-in for card.io's scanning activity (no camera): it follows the device's orientation
 * through the bundled CardOrientationListener.
 */
public class CardIOActivity extends Activity {
    /** The last orientation in degrees, or -1 when unknown. */
    public int orientation = -1;
    private CardOrientationListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationListener = new CardOrientationListener(this, this);
        orientationListener.enable();
    }

    @Override
    protected void onDestroy() {
        orientationListener.disable();
        super.onDestroy();
    }

    public static void ˊ(CardIOActivity activity, int orientation) {
        activity.orientation = orientation;
    }
}
