/*
 * Holds the modulus and exponent of an RSA public key, read from and written back to a two-element
 * ASN.1 sequence in that order.
 */
package app.support;

import java.math.BigInteger;
import java.util.Enumeration;

public final class RsaPublicKey extends Asn1Object
{
	public BigInteger modulus;
	public BigInteger exponent;
	
	
	public RsaPublicKey(final Asn1Sequence sequence)
	{
		// Any other size fails before any reading starts, so both nextElement calls below always
		// find an element.
		if (sequence.size() != 2)
		{
			throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
		}
		
		final Enumeration elements = sequence.getObjects();
		
		// Signum 1 makes each value non-negative whatever its top bit is, so a single byte FF
		// gives 255, not -1.
		this.modulus = new BigInteger( 1, Asn1Integer.getInstance( elements.nextElement() ).bytes );
		this.exponent = new BigInteger( 1, Asn1Integer.getInstance( elements.nextElement() ).bytes );
	}

	
	@Override
	public final Asn1Primitive toPrimitive()
	{
		final Asn1Vector vector = new Asn1Vector();
		
		vector.elements.addElement( new Asn1Integer( this.modulus ) );
		
		vector.elements.addElement( new Asn1Integer( this.exponent ) );
		
		return new DerSequence( vector );
	}
	
	
}
