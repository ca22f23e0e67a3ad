package app.support;

/**
 * A type that carries a tag (see Sourced).
 */
public interface Tagged {
}
