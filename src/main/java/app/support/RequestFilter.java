/*
 * A predicate over RestRequest with no state of its own; what passing leads to is up to the
 * caller.
 */
package app.support;

/**
 * Decides, one RestRequest at a time, whether it passes.
 */
public interface RequestFilter {
    boolean accept(RestRequest request);
}
