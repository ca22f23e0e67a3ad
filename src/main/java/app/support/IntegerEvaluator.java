/*
 * Interpolates between two Integer animation values, truncating toward zero: from 0 to 100 at
 * fraction 0.337 it returns 33.
 */
package app.support;

import com.nineoldandroids.animation.TypeEvaluator;

public final class IntegerEvaluator implements TypeEvaluator {
    @Override
    public final Number evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        int endInt = (Integer) endValue;
        return (int) (startInt + fraction * (endInt - startInt));
    }
}
