package app.support;

import java.io.OutputStream;

/**
 * DER output of ASN.1 objects (see Asn1OutputStream).
 */
public class AmfOutput extends Asn1OutputStream {

    public AmfOutput(OutputStream out) {
        super(out);
    }
}
