package app.support;

import java.io.OutputStream;

/**
 * BER output: as DER, but constructed octet strings are written with indefinite length.
 */
public class IndefiniteLengthMarker extends AmfOutput {

    public IndefiniteLengthMarker(OutputStream out) {
        super(out);
    }
}
