/*
 * Writes its bytes in ASN.1 form as an OCTET STRING: tag 4, then the length, then the raw
 * contents.
 */
package app.support;

import java.io.IOException;

public class BytesPart extends ByteStringObject {
	public BytesPart(byte[] bytes)
	{
		super(bytes);
	}

	@Override
	void encode(Asn1OutputStream out) throws IOException
	{
		byte[] data = octets;
		out.write(4);
		out.writeLength(data.length);
		out.write(data);
	}
}
