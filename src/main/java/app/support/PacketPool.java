/*
 * Keeps up to 256 spent packets for reuse. obtain hands out the most recently recycled one, or a
 * new one when none is free, and recycle clears a packet's header fields before pushing it back.
 * Both guard the deque with its own monitor, because ArrayDeque is not thread-safe.
 */
package app.support;

import com.pixplicity.dinolib.proxy.Packet;

import java.util.ArrayDeque;

/**
 * Reuses packets, whose 2000-byte buffers would otherwise be allocated for every segment.
 */
public final class PacketPool {

    private static final ArrayDeque<Packet> free = new ArrayDeque<>();

    public static Packet obtain() {
        synchronized (free) {
            Packet packet = free.poll();
            return packet != null ? packet : new Packet();
        }
    }

    /**
     * The caller gives up the packet here. Only bufferLength and the header fields are reset, so
     * the buffer's bytes remain until they are overwritten.
     */
    public static void recycle(Packet packet) {
        packet.bufferLength = 0;
        packet.destinationAddress = null;
        packet.destinationPort = 0;
        packet.sourceAddress = null;
        packet.payloadOffset = 0;
        packet.sequenceNumber = 0;
        packet.acknowledgementNumber = 0;
        packet.tcpFlags = 0;
        packet.sourcePort = 0;
        packet.ipHeaderLength = 0;
        packet.ipTotalLength = 0;
        packet.protocol = 0;
        packet.udpLength = 0;
        packet.version = 0;
        packet.totalLength = 0;
        synchronized (free) {
            // Once 256 packets are free, any further one is dropped and left to the garbage
            // collector.
            if (free.size() < 256) {
                free.push(packet);
            }
        }
    }
}
