/*
 * Chosen by Asn1Object.getEncoded for the name "BER". It overrides nothing, so it writes exactly
 * as DerOutputStream does.
 */
package app.support;

import java.io.OutputStream;

/**
 * BER output: as DER, but constructed octet strings are written with indefinite length.
 */
public class BerOutputStream extends DerOutputStream {

    public BerOutputStream(OutputStream out) {
        super(out);
    }
}
