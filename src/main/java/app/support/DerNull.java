/*
 * Encodes the single DER NULL value, reached only through INSTANCE because the constructor is
 * private.
 */
package app.support;

import java.io.IOException;

/**
 * The DER NULL: tag 5 with no contents.
 */
public final class DerNull extends NullValue {
    public static final DerNull INSTANCE = new DerNull();

    private DerNull() {
    }

    @Override
    void encode(Asn1OutputStream out) throws IOException {
        // Passes tag 5 with an empty contents array.
        out.writeEncoded(5, new byte[0]);
    }
}
