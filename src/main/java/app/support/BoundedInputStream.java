/*
 * Wraps a parent stream and lets at most length bytes be read from it, counting remaining down. At
 * zero it reports end of stream, leaving any later bytes in the parent. toByteArray drains
 * whatever is left.
 */
package app.support;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The next length bytes of a stream: the contents of one definite-length element. Data that ends
 * sooner is an EOFException.
 */
final class BoundedInputStream extends InputStream {
    private final InputStream in;
    /**
     * Never goes negative, because each read asks the parent for at most remaining bytes.
     */
    private int remaining;

    BoundedInputStream(InputStream in, int length) {
        this.in = in;
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        // The parent ending early is an error, not a normal end, because the declared length
        // promised more bytes.
        int value = in.read();
        if (value < 0) {
            throw new EOFException("Data ends " + remaining + " bytes before its length");
        }
        remaining--;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        // Caps the request so the parent is never read past this element; for example, with 3
        // remaining, a 10-byte read asks for 3.
        int count = in.read(buffer, offset, Math.min(length, remaining));
        if (count < 0) {
            throw new EOFException("Data ends " + remaining + " bytes before its length");
        }
        remaining -= count;
        return count;
    }

    byte[] toByteArray() throws IOException {
        // Sized to what is left, so after partial reads only the rest is returned.
        byte[] bytes = new byte[remaining];
        // readFully keeps reading until the array is full, so a parent that ends too soon surfaces
        // as the EOFException from read.
        new DataInputStream(this).readFully(bytes);
        return bytes;
    }
}
