/*
 * An Asn1OutputStream subtype that DER classes use for nested contents; it adds nothing beyond the
 * superclass constructor.
 */
package app.support;

import java.io.OutputStream;

/**
 * DER output of ASN.1 objects (see Asn1OutputStream).
 */
public class DerOutputStream extends Asn1OutputStream {

    public DerOutputStream(OutputStream out) {
        super(out);
    }
}
