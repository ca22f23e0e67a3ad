/*
 * Named accessor for a V value on a T object; subclasses supply get, and set throws unless
 * overridden.
 */
package app.support;

public abstract class Property<T, V> {

  public final String name;
  private final Class<V> valueType;

  public Property(Class<V> type, String name) {
    this.name = name;
    valueType = type;
  }

  public abstract V get(T object);

  public void set(T object, V value) {
    throw new UnsupportedOperationException("Property "+ name +" is read-only");
  }
}
