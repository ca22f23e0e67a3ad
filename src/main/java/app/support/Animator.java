/*
 * Base for animations whose subclasses supply a duration and an interpolator, keeping an optional
 * list of start and end listeners. Copies made through clone or duplicate get a list of their own
 * that holds the same listener objects.
 */
package app.support;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class Animator implements Cloneable {
    /**
     * Stays null until the first listener is added, and goes back to null once the last one is
     * removed.
     */
    ArrayList<AnimatorListener> listeners = null;

    public interface AnimatorListener {
        void onAnimationEnd(Animator animator);

        void onAnimationStart(Animator animator);
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    public abstract Animator setDuration(long duration);

    public abstract void setInterpolator(Interpolator interpolator);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void start() {
    }

    public final void addListener(AnimatorListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }
        this.listeners.add(listener);
    }

    public final void removeListener(AnimatorListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
            if (this.listeners.size() == 0) {
                this.listeners = null;
            }
        }
    }

    public Animator duplicate() {
        try {
            Animator anim = (Animator) super.clone();
            if (this.listeners != null) {
                ArrayList<AnimatorListener> oldListeners = this.listeners;
                // With a fresh list, adding or removing listeners on the copy leaves the
                // original's list unchanged.
                anim.listeners = new ArrayList();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; i++) {
                    anim.listeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // Animator implements Cloneable, so super.clone cannot throw here.
            throw new AssertionError();
        }
    }
}
