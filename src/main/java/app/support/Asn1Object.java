/*
 * The root of the ASN.1 object tree. Every object reduces to an Asn1Primitive, and equality,
 * hashing and byte encoding are all done on that primitive form.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An ASN.1 object: equal to another when their primitive forms are equal, and encodable.
 */
public abstract class Asn1Object implements Asn1Encodable {

    @Override
    public abstract Asn1Primitive toPrimitive();

    /** "BER" writes constructed octet strings with indefinite lengths; any other name gives DER. */
    public byte[] getEncoded(String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams write into the in-memory buffer. Closing before toByteArray flushes
        // anything still held by the stream.
        DerOutputStream out = "BER".equals(encoding) ? new BerOutputStream(bytes) : new DerOutputStream(bytes);
        out.writeObject(this);
        out.close();
        return bytes.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Any Asn1Encodable can be equal, not only an Asn1Object, when the primitive forms match.
        // null is never equal, because instanceof fails.
        return other == this || other instanceof Asn1Encodable
                && toPrimitive().asn1Equals(((Asn1Encodable) other).toPrimitive());
    }

    @Override
    public int hashCode() {
        return toPrimitive().hashCode();
    }
}
