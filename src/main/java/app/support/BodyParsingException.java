/*
 * An unchecked exception, so it can leave methods that do not declare IOException, while still
 * keeping the original cause.
 */
package app.support;

/**
 * An element's contents could not be read.
 */
public class BodyParsingException extends IllegalStateException {

    public BodyParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
