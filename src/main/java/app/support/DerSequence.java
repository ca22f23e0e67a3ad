/*
 * Encodes a SEQUENCE by writing every element into a separate in-memory buffer and then writing
 * tag 0x30 with that buffer as the contents.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The DER SEQUENCE, built from a vector of elements.
 */
public class DerSequence extends Asn1Sequence {

    public DerSequence() {
    }

    public DerSequence(Asn1Vector vector) {
        super(vector);
    }

    @Override
    void encode(Asn1OutputStream out) throws IOException {
        // The elements are collected in memory first so that the complete contents array can be
        // handed to writeEncoded in one call.
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        DerOutputStream contentsOut = new DerOutputStream(contents);
        for (Enumeration elements = getObjects(); elements.hasMoreElements(); ) {
            contentsOut.writeObject(elements.nextElement());
        }
        // The inner stream is closed before its buffer is read, so the bytes are taken only after
        // every element has been written through it.
        contentsOut.close();
        out.writeEncoded(0x30, contents.toByteArray());
    }
}
