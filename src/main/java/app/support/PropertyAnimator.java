/*
 * Wraps one platform ObjectAnimator built by ofFloat and forwards duration, interpolator and start
 * to it. A listener added in the constructor turns the platform's start and end callbacks into
 * calls on this class's own listeners. Each listener receives this wrapper rather than the
 * platform animator.
 */
package app.support;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

/**
 * Animates a float property of an object, such as a view's "alpha", through the platform's
 * ObjectAnimator, and reports its start and end to this animator's listeners.
 */
public final class PropertyAnimator extends Animator {

    private final ObjectAnimator animator;

    private PropertyAnimator(ObjectAnimator animator) {
        this.animator = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                // listeners is inherited and is null when nobody has subscribed. It is read at
                // each callback, so listeners added after construction are still told.
                if (listeners != null) {
                    for (AnimatorListener listener : listeners) {
                        listener.onAnimationStart(PropertyAnimator.this);
                    }
                }
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (listeners != null) {
                    for (AnimatorListener listener : listeners) {
                        listener.onAnimationEnd(PropertyAnimator.this);
                    }
                }
            }
        });
    }

    /**
     * values work as ObjectAnimator.ofFloat takes them: a single value animates from the
     * property's current value to it, and two or more are the keyframes.
     */
    public static PropertyAnimator ofFloat(Object target, String propertyName, float... values) {
        return new PropertyAnimator(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /**
     * Returns this so that calls can be chained.
     */
    @Override
    public PropertyAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public void start() {
        animator.start();
    }
}
