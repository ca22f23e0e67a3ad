/*
 * A shared free list of 65535-byte heap buffers. obtain pops an idle buffer or allocates a new
 * one. release clears a buffer and pushes it back, keeping at most 64 idle.
 */
package app.support;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Reuses the send and receive buffers of TCP flows. Their size stays within the 16-bit TCP window
 * that the free space of a receive buffer is announced in.
 */
public final class BufferPool {

    /**
     * 65535 is the largest value a 16-bit window field can hold.
     */
    private static final int CAPACITY = 65535;
    private static final ArrayDeque<ByteBuffer> free = new ArrayDeque<>();

    public static ByteBuffer obtain() {
        // The deque itself is the lock, since ArrayDeque is not thread-safe.
        synchronized (free) {
            ByteBuffer buffer = free.poll();
            return buffer != null ? buffer : ByteBuffer.allocate(CAPACITY);
        }
    }

    /**
     * A null buffer, of a flow already released, is ignored.
     */
    public static void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        // clear resets position and limit for the next user; the old bytes stay in the buffer.
        buffer.clear();
        synchronized (free) {
            // Once 64 buffers are idle, further released buffers are not kept and are left to the
            // garbage collector.
            if (free.size() < 64) {
                free.push(buffer);
            }
        }
    }
}
