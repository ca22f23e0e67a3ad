/*
 * Holds an INTEGER as its content bytes and writes them under universal tag 2. Equality and
 * hashing go by those bytes alone.
 */
package app.support;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * INTEGER: its two's-complement big-endian bytes.
 */
public class Asn1Integer extends Asn1Primitive {
    final byte[] bytes;

    public Asn1Integer(BigInteger value) {
        // BigInteger.toByteArray gives the minimal two's-complement form; for example 255 becomes
        // 00 FF and -1 becomes FF.
        bytes = value.toByteArray();
    }

    Asn1Integer(byte[] bytes) {
        // Keeps the given array itself, with no check or copy, so later changes to that array
        // change this value.
        this.bytes = bytes;
    }

    public static Asn1Integer getInstance(Object object) {
        // A null argument passes straight through as null.
        if (object == null || object instanceof Asn1Integer) {
            return (Asn1Integer) object;
        }
        throw new IllegalArgumentException("Not an INTEGER: " + object.getClass().getName());
    }

    @Override
    void encode(Asn1OutputStream out) throws IOException {
        out.writeEncoded(2, bytes);
    }

    @Override
    boolean asn1Equals(Asn1Object other) {
        // Bytes are compared exactly as stored, so two encodings of the same number with different
        // leading bytes are not equal.
        return other instanceof Asn1Integer && Arrays.equals(bytes, ((Asn1Integer) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
