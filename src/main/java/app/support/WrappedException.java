/*
 * Unchecked exception carrying a message and a cause, adding nothing beyond RuntimeException.
 */
package app.support;

public final class WrappedException extends RuntimeException 
{

	public WrappedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);

	}

}
