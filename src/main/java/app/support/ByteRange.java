/*
 * An immutable pair of position and length, where EMPTY is the shared zero-length range at
 * position 0.
 */
package app.support;

final class ByteRange
{
	static final ByteRange EMPTY = new ByteRange(0, 0);

	final int position;
	final int length;
	
	ByteRange(final int position, final int length)
	{
		this.position = position;
		this.length = length;
	}
	
	@Override
	public final String toString()
	{
		return getClass().getSimpleName()
				+ "[position = "
				+ position
				+ ", length = "
				+ length
				+ "]";
	}
	
}
