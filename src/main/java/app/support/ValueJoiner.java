package app.support;

/**
 * Appends each value's length to the builder with ", " between them; lengths 0, 2 and 5 give "0,
 * 2, 5".
 */
final class ValueJoiner implements ValueCallback
{
	private StringBuilder builder;
	private boolean first;
	
	
	ValueJoiner(final ByteArchive file, final StringBuilder builder)
	{
		this.builder = builder;
		this.first = true;
	}
	

	@Override
	public final void onValue(final SliceInputStream slice, final int length)
	{
		if (first)
		{
			first = false;
		}
		else
		{
			builder.append( ", " );
		}
		builder.append( length );
	}
}
