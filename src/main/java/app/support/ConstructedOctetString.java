/*
 * Models an ASN.1 octet string that can be written in BER constructed form (tag 0x24) with
 * indefinite length. It is built either from raw bytes or from a Vector of BytesPart pieces. When
 * built from pieces, their contents are concatenated into the inherited octets and the pieces
 * themselves are kept for encoding. elements() yields those pieces, or cuts the octets into
 * 1000-byte chunks when there are none. encode() writes the chunked form only to a BerOutputStream
 * and otherwise falls back to the parent's encoding.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class representing a DER octet string which is constructed
 * out of other OCTETS with the tag 0x24.
 */
public final class ConstructedOctetString extends BytesPart {
    /**
     * Holds the original pieces when built from a Vector; it stays null when built from a byte
     * array, which makes elements() create chunks.
     */
    private Vector chunks;

    /**
     * Appends the bytes of each element in order. An element that is not a BytesPart stops the
     * build with an IllegalArgumentException naming its class, and an empty vector gives an empty
     * array.
     */
    private static byte[] concatenate(Vector vector) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i != vector.size(); i++) {
            try {
                BytesPart oct =
                        (BytesPart) vector.elementAt(i);
                baos.write(oct.getBytes());
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(vector.elementAt(i).getClass().getName()
                        + " found in input should only contain DEROctetString");
            } catch (IOException e) {
                throw new IllegalArgumentException("exception converting octets " + e.toString());
            }
        }

        return baos.toByteArray();
    }

    /**
     * @param string the octets making up the octet string.
     */
    public ConstructedOctetString(byte[] string) {
        super(string);
    }

    public ConstructedOctetString(Vector vector) {
        super(concatenate(vector));
        this.chunks = vector;
    }

    @Override
    public final byte[] getBytes() {
        return this.octets;
    }

    public final Enumeration elements() {
        if (this.chunks == null) {
            Vector vector = new Vector();
            // For example, 2500 octets give chunks of 1000, 1000 and 500 bytes, and an empty array
            // gives no chunks.
            for (int i = 0; i < this.octets.length; i += 1000) {
                int end = i + 1000 > this.octets.length ? this.octets.length : i + 1000;
                byte[] nStr = new byte[end - i];
                System.arraycopy(this.octets, i, nStr, 0, nStr.length);
                vector.addElement(new BytesPart(nStr));
            }
            return vector.elements();
        }
        return this.chunks.elements();
    }

    @Override
    public final void encode(Asn1OutputStream asn1Out) throws IOException {
        if (asn1Out instanceof BerOutputStream) {
            // 0x80 after the tag selects the indefinite-length form, so the total length is not
            // written up front; the two zero bytes after the chunks are the end-of-contents marker
            // that closes it.
            asn1Out.write(0x24);
            asn1Out.write(0x80);

            Enumeration e = elements();
            while (e.hasMoreElements()) {
                asn1Out.writeObject(e.nextElement());
            }

            asn1Out.write(0x00);
            asn1Out.write(0x00);
        } else {
            super.encode(asn1Out);
        }
    }
}
