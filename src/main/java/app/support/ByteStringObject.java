package app.support;

import java.util.Arrays;

/**
 * OCTET STRING: its bytes, which subclasses read as octets or content.
 */
public abstract class ByteStringObject extends AmfValue {
    final byte[] octets;
    final byte[] content;

    ByteStringObject(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        octets = bytes;
        content = bytes;
    }

    public byte[] getBytes() {
        return octets;
    }

    @Override
    final boolean equalsValue(Asn1Primitive other) {
        return other instanceof ByteStringObject && Arrays.equals(getBytes(), ((ByteStringObject) other).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }
}
