package app.support;

/**
 * A type that has a name (see Sourced).
 */
public interface Named {
}
