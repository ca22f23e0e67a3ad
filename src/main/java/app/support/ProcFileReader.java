/*
 * Loads a whole file into memory in the constructor, growing the buffer as needed, then splits it
 * into lines on each readLine call. The file is therefore closed before the first line is read. A
 * buffer is taken from the static spare slot under bufferLock when one is there, so two readers
 * never hold the same array.
 */
package app.support;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a kernel table such as /proc/self/net/tcp at once and hands it out line by line. One
 * spare buffer is kept between readers.
 */
final class ProcFileReader {

    static final Object bufferLock = new Object();
    static byte[] spareBuffer;

    byte[] buffer;
    private int length = 0;
    private int position = 0;

    ProcFileReader(String path) throws IOException {
        synchronized (bufferLock) {
            buffer = spareBuffer != null ? spareBuffer : new byte[8192];
            spareBuffer = null;
        }
        FileInputStream input = new FileInputStream(path);
        try {
            int read;
            // When a read fills the buffer, the buffer is doubled (8192 to 16384 and so on), so
            // the next read always has room. The loop ends when read returns -1 at end of file.
            while ((read = input.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
            }
        } finally {
            input.close();
        }
    }

    /**
     * @return the next line without its line break, or null at the end
     */
    String readLine() {
        if (position >= length) {
            return null;
        }
        int start = position;
        // Scanning stops at '\n' or at the data's end. A last line without a line break is still
        // returned, and a final '\n' yields no extra empty line: for "a\nb\n" the calls give "a",
        // "b", then null.
        while (position < length && buffer[position] != '\n') {
            position++;
        }
        String line = new String(buffer, start, position - start, StandardCharsets.US_ASCII);
        // Steps past the line break, or one beyond the end, which the next call's check turns into
        // null.
        position++;
        return line;
    }
}
