package app.support;

import java.io.IOException;

public interface ValueCallback
{
	/**
	 * Receives a stream over one value together with that value's index.
	 */
	void onValue (SliceInputStream stream, int index) throws IOException;
}
