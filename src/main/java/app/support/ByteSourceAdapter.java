/*
 * Turns a DataSource into a StreamProvider by reading one vector from it and wrapping that vector
 * in a DerSequence.
 */
package app.support;

import java.io.IOException;

public final class ByteSourceAdapter implements StreamProvider
{
	private DataSource source;
	
	
	ByteSourceAdapter (final DataSource source)
	{
		this.source = source;
	}

	
	@Override
	public final Asn1Primitive read() throws IOException
	{
		return new DerSequence( this.source.readVector() );
	}

	@Override
	public final Asn1Primitive readSafe()
	{
		try
		{
			return read();
		}
		catch (IOException exception)
		{
			// The unchecked exception that replaces the IOException keeps only its message.
			throw new IllegalStateException( exception.getMessage() );
		}
	}
	
	
}
