/*
 * Holds an OCTET STRING's bytes and gives it value equality: two objects are equal when their byte
 * arrays match, and hashCode hashes the same contents so it agrees with equality.
 */
package app.support;

import java.util.Arrays;

/**
 * OCTET STRING: its bytes.
 */
public abstract class ByteStringObject extends Asn1Primitive {
    final byte[] octets;

    ByteStringObject(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        // The array is kept as given, not copied, so later changes by the caller show through
        // getBytes.
        octets = bytes;
    }

    public byte[] getBytes() {
        return octets;
    }

    @Override
    final boolean asn1Equals(Asn1Object other) {
        return other instanceof ByteStringObject && Arrays.equals(getBytes(), ((ByteStringObject) other).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }
}
