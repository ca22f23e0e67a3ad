/*
 * Holds an ASN.1 IA5String as text, one char per byte, and encodes it as tag 22, a length and the
 * raw bytes; equality and hash both compare the text.
 */
package app.support;

import java.io.IOException;

public final class Ia5String extends Asn1Primitive {
	 String value;

	public Ia5String(final byte[] bytes) {
		super();
		final char[] chars = new char[bytes.length];
		for (int i = 0; i != chars.length; i++) {
			// Masking with 0xFF gives chars from 0 to 255, never sign-extended values.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		this.value = new String(chars);
	}

	@Override
	public String toString() {
		return this.value;
	}

	@Override
	void encode(final Asn1OutputStream out) throws IOException {
		final char[] chars = this.value.toCharArray();
		final byte[] bytes = new byte[chars.length];
		for (int i = 0; i != bytes.length; i++)
			bytes[i] = (byte) chars[i];
		out.write(22);
		out.writeLength(bytes.length);
		out.write(bytes);
	}

	@Override
	public int hashCode() {
		// Hashing by value matches the equality used by asn1Equals.
		return this.value.hashCode();
	}

	@Override
	boolean asn1Equals(final Asn1Object other) {
		if (!(other instanceof Ia5String))
			return false;

		final Ia5String ia5String = (Ia5String) other;
		return this.value.equals(ia5String.value);
	}
}
