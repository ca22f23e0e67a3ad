/*
 * Abstract base holding a public final name, assigned once at construction without any null check.
 */
package app.support;

public abstract class NamedBase {
    public final String name;

    public NamedBase(String name) {
        this.name = name;
    }
}
