/*
 * Exposes a BoundedInputStream as a body source. openStream returns the stream itself, and
 * readBody copies its contents into a BytesPart, an ASN.1 octet string.
 */
package app.support;

import java.io.IOException;
import java.io.InputStream;

public final class StreamToBodyAdapter implements BodySource {
	private BoundedInputStream stream;

	StreamToBodyAdapter(BoundedInputStream stream) {
		this.stream = stream;
	}

	@Override
	public final InputStream openStream() {
		return stream;
	}

	@Override
	public final Asn1Object readBody() throws IOException 
	{
		return new BytesPart(stream.toByteArray());
	}

	@Override
	public final Asn1Object readBodySafely() {
		try {
			return readBody();
		} catch (IOException exception) {
			// The checked IOException becomes an unchecked BodyParsingException that keeps the
			// cause and its message.
			throw new BodyParsingException("IOException converting stream to byte array: "
					+ exception.getMessage(), exception);
		}
	}

}
