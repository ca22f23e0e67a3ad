/*
 * Builds a DER set from a vector's elements, with optional sorting. It encodes the set by writing
 * every element into a byte buffer and then emitting that buffer with tag value 49.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class DerSet extends Asn1Container
{
	public DerSet()
	{
	}
	
	DerSet(final Asn1Vector v, final boolean doSort)
	{

		// Elements are added in vector order, and sorting, when asked for, happens only after all
		// of them have been added.
		for (int i = 0; i != v.elements.size(); i++)
		{
			this.addObject((Asn1Encodable) v.elements.elementAt(i));
		}

		if (doSort)
		{
			this.sort();
		}
	}
	
	
	/**
	 * Encode the object.
	 * @param pos The output to write to.
	 */
	@Override
	void encode(final Asn1OutputStream pos) throws IOException
	{

		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		final DerOutputStream dOut = new DerOutputStream(bOut);
		final Enumeration e = this.getObjects();

		while (e.hasMoreElements())
		{
			final Object obj = e.nextElement();

			// Each element is written in the order getObjects enumerates it, which is the sorted
			// order when the constructor sorted.
			dOut.writeObject(obj);
		}

		dOut.close();

		pos.writeEncoded(49, bOut.toByteArray());
	}

}
