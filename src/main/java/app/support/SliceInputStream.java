/*
 * Reads a bounded run of bytes from a ByteArchive, starting four bytes after the range's position
 * and stopping after range.length bytes. Each new position is passed through
 * ByteArchive.wrapPosition.
 */
package app.support;

import java.io.IOException;
import java.io.InputStream;

public final class SliceInputStream extends InputStream
{
	private ByteArchive file;
	private int position;
	private int remaining;
	
	
	SliceInputStream(final ByteArchive file, final ByteRange range)
	{
		this.file = file;
		this.position = ByteArchive.wrapPosition(file, range.position + 4);
		this.remaining = range.length;
	}
	

	@Override
	public final int read(final byte[] buffer, final int offset, int length) throws IOException
	{
		ByteArchive.checkNotNull(buffer, "buffer");
		
		// OR-ing offset and length gives a negative result when either of them is negative.
		if ((offset | length) < 0 || length > (buffer.length - offset))
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		
		if (remaining > 0)
		{
			// Reads are clamped to what is left: with 3 bytes remaining, a request for 10 reads
			// and returns 3, and the next call returns -1.
			if (length > remaining)
			{
				length = remaining;
			}
			file.readAt(position, buffer, offset, length);
			
			this.position = ByteArchive.wrapPosition(file, this.position + length);
			this.remaining -= length;
			
			return length;
		}
		else
		{
			return -1;
		}
	}

	
	@Override
	public final int read() throws IOException
	{
		if (remaining == 0)
		{
			return -1;
		}
		
		// The single-byte path seeks the archive's raf directly instead of going through readAt.
		this.file.raf.seek(position);
		final int value = this.file.raf.read();
		
		this.position = ByteArchive.wrapPosition(file, position + 1);
		this.remaining -= 1;
		
		return value;
	}

}
