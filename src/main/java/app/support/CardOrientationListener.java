/*
 * Passes each orientation reading, sampled at the UI sensor rate, to a static CardIOActivity
 * method along with the stored activity.
 */
package app.support;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import io.card.payment.CardIOActivity;

public final class CardOrientationListener extends OrientationEventListener {
    private CardIOActivity activity;

    public CardOrientationListener(CardIOActivity cardIOActivity, CardIOActivity context) {
        // Readings go to cardIOActivity, not to the context argument.
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.activity = cardIOActivity;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // The value goes through unchanged, including ORIENTATION_UNKNOWN (-1) when the device
        // lies flat.
        CardIOActivity.ˊ(this.activity, orientation);
    }
}
