package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The DER SEQUENCE, built from a vector of elements (the name its callers give it).
 */
public class Asn1InputStream extends Asn1Sequence {

    public Asn1InputStream() {
    }

    public Asn1InputStream(Asn1Vector vector) {
        super(vector);
    }

    @Override
    void encode(AmfOutput out) throws IOException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        AmfOutput contentsOut = new AmfOutput(contents);
        for (Enumeration elements = getObjects(); elements.hasMoreElements(); ) {
            contentsOut.writeObject(elements.nextElement());
        }
        contentsOut.close();
        out.writeEncoded(0x30, contents.toByteArray());
    }
}
