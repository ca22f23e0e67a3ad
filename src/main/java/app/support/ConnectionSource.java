/*
 * Declares a single call that produces an Asn1Primitive and may fail with IOException.
 */
package app.support;

import java.io.IOException;

public interface ConnectionSource {

    Asn1Primitive openConnection() throws IOException;
}
