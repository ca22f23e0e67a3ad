package app.support;

import java.io.IOException;

public interface ValueCallback
{
	/**
	 * Receives a stream over one value together with that value's length in bytes.
	 */
	void onValue (SliceInputStream stream, int length) throws IOException;
}
