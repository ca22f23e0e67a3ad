package app.support;

import java.io.OutputStream;

/**
 * BER output under its other name (see IndefiniteLengthMarker).
 */
public final class IndefiniteLengthTag extends IndefiniteLengthMarker {

    public IndefiniteLengthTag(OutputStream out) {
        super(out);
    }
}
