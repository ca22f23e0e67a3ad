/*
 * Offers two ways to read one element's contents. openStream gives the raw bytes. readBody parses
 * them and may throw IOException, while readBodySafely parses them without declaring a checked
 * exception.
 */
package app.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of a primitive element: as a stream, or read whole into its object.
 */
public interface BodySource {
    InputStream openStream();

    Asn1Object readBody() throws IOException;

    Asn1Object readBodySafely();
}
