package app.support;

import java.io.IOException;

/**
 * Reads a constructed element's contents and gives the element whole; readSafe turns a read failure
 * into an unchecked exception.
 */
public interface StreamProvider {

    Asn1Object read() throws IOException;

    Asn1Object readSafe();
}
