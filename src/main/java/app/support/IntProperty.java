package app.support;

/**
 * Receives values as plain ints through setInt; set(T, Integer) ignores whatever it is given.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

  public IntProperty(String name) {
    super(Integer.class, name);
  }

  // Does nothing; subclasses take values through setInt.
  @Override
  public final void set(T object, Integer value) {
  }

  /**
   * Only entry point for writing a value; subclasses store it here.
   */
  public abstract void setInt(T object, int value);
}
