/*
 * A single helper for close calls in cleanup code, so a finally block can close a stream without a
 * try of its own.
 */
package app.support;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams whose close failure does not matter.
 */
final class IoUtils {

    private IoUtils() {
    }

    /** Closes the stream, if any, ignoring an IOException. */
    static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            // Only IOException is caught; a RuntimeException from close still propagates.
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
