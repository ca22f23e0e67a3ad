/*
 * Pairs an error code with the exception behind it, if any; both are fixed at construction.
 */
package app.support;

/** Why a request got no usable answer. */
public final class ParseError {
    public final ErrorCode code;
    public final Exception cause;

    public ParseError(ErrorCode code, Exception cause) {
        this.code = code;
        this.cause = cause;
    }
}
