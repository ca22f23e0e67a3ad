/*
 * Keyframes pair a fraction with a float, int or object value, an optional interpolator and a flag
 * telling whether a value was stored. The float and int subclasses fix type to their primitive and
 * ignore any value of another class. The object subclass accepts anything and takes its type from
 * the constructor's value. Both clone and copy return a new keyframe of the same subclass.
 */
package app.support;

import android.view.animation.Interpolator;

public abstract class Keyframe implements Cloneable {

  Class type;

  float fraction;

  Interpolator interpolator = null;

  /**
   * True once a value has been stored; the fraction-only constructors leave it false.
   */
  boolean valueSet = false;

  public abstract void setValue(Object value);

  public abstract Object getValue();

  @Override
  public Object clone() {
    return copy();
  }

  public abstract Keyframe copy();

  static final class FloatKeyframe extends Keyframe {

    float value;

    FloatKeyframe(float fraction) {
      this.fraction = fraction;
      this.type = Float.TYPE;
    }

    FloatKeyframe(float fraction, float value) {
      this.fraction = fraction;
      this.value = value;
      this.type = Float.TYPE;
      this.valueSet = true;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public void setValue(Object value) {
      // The class check is exact, so a Double or a null is ignored and leaves value and valueSet
      // unchanged.
      if (value == null || value.getClass() != Float.class) {
        return;
      }
      this.value = (Float) value;
      this.valueSet = true;
    }

    private FloatKeyframe duplicate() {
      FloatKeyframe fk = new FloatKeyframe(this.fraction, this.value);
      // The two-argument constructor forces valueSet to true, so the source's flag is copied back
      // to keep an unset keyframe unset.
      fk.valueSet = this.valueSet;
      fk.interpolator = this.interpolator;
      return fk;
    }

    @Override
    public Keyframe copy() {
      return duplicate();
    }

    @Override
    public Object clone() {
      return duplicate();
    }
  }

  static final class IntKeyframe extends Keyframe {

    int value;

    IntKeyframe(float fraction) {
      this.fraction = fraction;
      this.type = Integer.TYPE;
    }

    IntKeyframe(float fraction, int value) {
      this.fraction = fraction;
      this.value = value;
      this.type = Integer.TYPE;
      this.valueSet = true;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public void setValue(Object value) {
      if (value == null || value.getClass() != Integer.class) {
        return;
      }
      this.value = (Integer) value;
      this.valueSet = true;
    }

    private IntKeyframe duplicate() {
      IntKeyframe ik = new IntKeyframe(this.fraction, this.value);
      ik.valueSet = this.valueSet;
      ik.interpolator = this.interpolator;
      return ik;
    }

    @Override
    public Keyframe copy() {
      return duplicate();
    }

    @Override
    public Object clone() {
      return duplicate();
    }
  }

  static final class ObjectKeyframe extends Keyframe {

    Object value;

    ObjectKeyframe(float fraction, Object value) {
      this.fraction = fraction;
      this.value = value;
      // A null value leaves the keyframe unset and typed as Object; otherwise type is the value's
      // runtime class, for example String.
      this.valueSet = (value != null);
      this.type = valueSet ? value.getClass() : Object.class;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public void setValue(Object value) {
      this.value = value;
      // Only valueSet follows the new value; type keeps what the constructor derived.
      this.valueSet = (value != null);
    }

    private ObjectKeyframe duplicate() {
      // The constructor recomputes valueSet from the value, and the value reference itself is
      // shared between both keyframes.
      ObjectKeyframe ok = new ObjectKeyframe(this.fraction, this.value);
      ok.interpolator = this.interpolator;
      return ok;
    }

    @Override
    public Keyframe copy() {
      return duplicate();
    }

    @Override
    public Object clone() {
      return duplicate();
    }
  }

}
