package app.support;

import java.io.IOException;

/**
 * Reads a constructed element's contents and gives the element whole. Its two pairs of calls are
 * the same under two names: an implementation writes one pair, and the other pair calls it.
 */
public interface StreamProvider {

    default Asn1Primitive openStream() throws IOException {
        return read().toPrimitive();
    }

    default Asn1Primitive openStreamUnchecked() {
        return readSafe().toPrimitive();
    }

    default Asn1Object read() throws IOException {
        return openStream();
    }

    default Asn1Object readSafe() {
        return openStreamUnchecked();
    }
}
