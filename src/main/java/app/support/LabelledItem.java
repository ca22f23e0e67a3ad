/*
 * Final subclass of NamedBase that only forwards its name to the superclass constructor.
 */
package app.support;

public final class LabelledItem extends NamedBase {
  public LabelledItem(String name) {
    super(name);
  }
}
