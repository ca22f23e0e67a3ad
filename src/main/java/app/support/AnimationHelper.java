/*
 * Builds an animator that fades the target's "alpha" property to 0 over the given duration, and
 * calls the callback once the animation ends.
 */
package app.support;

public final class AnimationHelper {
  
  public interface Callback {
    void onFinished();
  }
  public static PropertyAnimator animateAlpha(Object target, int duration, final Callback callback)  {
    float[] values = new float[1];
    values[0] = 0f;
    PropertyAnimator animator = PropertyAnimator.ofFloat(target, "alpha", values);

    animator.setDuration(duration).addListener(new Animator.AnimatorListener() {
      @Override
      public final void onAnimationStart(Animator animation) {
      }

      @Override
      public final void onAnimationEnd(Animator animation) {
        // The callback is not checked here, so a null callback only fails when the animation ends.
        callback.onFinished();
      }
    });
    
    return animator;
  }
}
