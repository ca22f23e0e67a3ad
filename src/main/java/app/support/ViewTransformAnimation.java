/*
 * Applies alpha, 3D rotation, scale and translation about a pivot to a View through the Animation
 * mechanism. of() keeps one instance per view, attached with zero duration and fill-after, so its
 * public fields are read on every draw; callers set fields, then call invalidateParent.
 * applyTransformation and calculateBounds build the same matrix through applyMatrix, sharing one
 * Camera and temporary Matrix per instance.
 */
package app.support;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

  /**
   * Weak keys let a view be collected while it still has an entry.
   */
  private static final WeakHashMap<View, ViewTransformAnimation> animators = new WeakHashMap<View, ViewTransformAnimation>();

  public static final boolean PRE_HONEYCOMB = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

  public final WeakReference<View> target;

  private final Camera camera = new Camera();

  public boolean pivotEnabled;
  public float alpha = 1f;
  public float pivotX;
  public float pivotY;
  public float rotationX;
  public float rotationY;
  public float rotationZ;
  public float scaleX = 1f;
  public float scaleY = 1f;
  public float translationX;
  public float translationY;

  public final RectF bounds = new RectF();
  private final RectF tempRect = new RectF();
  private final Matrix tempMatrix = new Matrix();

  public static ViewTransformAnimation of(View target) {
    ViewTransformAnimation animator = animators.get(target);

    // A cached instance is reused only while it is still the view's current animation; otherwise a
    // fresh one with default values is created and attached.
    if (animator == null || animator != target.getAnimation()) {
      animator = new ViewTransformAnimation(target);
      animators.put(target, animator);
    }

    return animator;
  }

  private ViewTransformAnimation(View target) {
    setDuration(0);
    setFillAfter(true);
    target.setAnimation(this);
    this.target = new WeakReference<View>(target);
  }

  /**
   * Repaints the union of the view's current transformed area and whatever rectangle is held in
   * bounds, rounded outward so partial pixels are covered.
   */
  public void invalidateParent() {
    final View view = target.get();
    if (view != null && view.getParent() != null) {
      final RectF dirty = tempRect;
      calculateBounds(dirty, view);
      dirty.union(bounds);

      ((View) view.getParent()).invalidate(
          (int) Math.floor(dirty.left),
          (int) Math.floor(dirty.top),
          (int) Math.ceil(dirty.right),
          (int) Math.ceil(dirty.bottom));
    }
  }

  public void calculateBounds(RectF bounds, View target) {
    bounds.set(0, 0, target.getWidth(), target.getHeight());

    final Matrix m = tempMatrix;
    m.reset();
    applyMatrix(m, target);
    m.mapRect(bounds);
    bounds.offset(target.getLeft(), target.getTop());

    if (bounds.right < bounds.left) {
      final float f = bounds.right;
      bounds.right = bounds.left;
      bounds.left = f;
    }
    if (bounds.bottom < bounds.top) {
      final float f = bounds.top;
      bounds.top = bounds.bottom;
      bounds.bottom = f;
    }
  }

  private void applyMatrix(Matrix m, View target) {
    final float w = target.getWidth();
    final float h = target.getHeight();
    final boolean pivotEnabled = this.pivotEnabled;
    // Without pivotEnabled the pivot is the centre, e.g. (50, 25) for a 100x50 view.
    final float pivotX = pivotEnabled ? this.pivotX : w / 2f;
    final float pivotY = pivotEnabled ? this.pivotY : h / 2f;
    final float rotX = rotationX;
    final float rotY = rotationY;
    final float rotZ = rotationZ;
    if (rotX != 0 || rotY != 0 || rotZ != 0) {
      final Camera camera = this.camera;
      camera.save();
      camera.rotateX(rotX);
      camera.rotateY(rotY);
      camera.rotateZ(-rotZ);
      camera.getMatrix(m);
      camera.restore();
      // Camera rotates about the origin, so shifting by minus the pivot first and back afterwards
      // rotates about the pivot.
      m.preTranslate(-pivotX, -pivotY);
      m.postTranslate(pivotX, pivotY);
    }
    final float sX = scaleX;
    final float sY = scaleY;
    if (sX != 1f || sY != 1f) {
      m.postScale(sX, sY);
      // Moves the scaled pivot back: w=100, pivotX=50, sX=2 gives -50, so point 50 maps to 100 and
      // then back to 50.
      m.postTranslate(-(pivotX / w) * ((sX * w) - w), -(pivotY / h) * ((sY * h) - h));
    }
    // Translation comes last, so scale and rotation do not change it.
    m.postTranslate(translationX, translationY);
  }

  @Override
  protected final void applyTransformation(float interpolatedTime, Transformation t) {
    final View target = this.target.get();
    if (target != null) {
      t.setAlpha(alpha);
      applyMatrix(t.getMatrix(), target);
    }
  }
}
