/*
 * Declares an encoder that writes a byte range or a string into a byte stream and returns an int
 * from each call.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface ByteEncoder {
    int encodeBytes(byte[] data, int offset, int length, ByteArrayOutputStream out) throws IOException;

    int encodeString(String text, ByteArrayOutputStream out) throws IOException;
}
