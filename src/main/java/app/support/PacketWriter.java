/*
 * Drains batches of packets, which other code adds to queue, on a thread of its own. It writes
 * each packet's buffer to the tunnel's descriptor and then recycles the packet into PacketPool. A
 * closed tunnel (IOException) or an interrupt ends the loop, and the thread then records itself in
 * ProxyWorker.finishedThreads and runs onExit.
 */
package app.support;

import com.pixplicity.dinolib.proxy.Packet;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Writes the worker's batches of outgoing packets to the tunnel, one packet per write. The queue
 * is also the monitor the worker notifies when it adds a batch.
 */
final class PacketWriter extends Thread {

    final ArrayDeque<ArrayDeque<Packet>> queue = new ArrayDeque<>();
    final FileOutputStream output;
    private final Task onExit;

    PacketWriter(FileDescriptor fileDescriptor, Task onExit) {
        super("PacketWriter");
        this.output = new FileOutputStream(fileDescriptor);
        this.onExit = onExit;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                ArrayDeque<Packet> batch;
                synchronized (queue) {
                    // A loop rather than a single wait, so a spurious wakeup that finds the queue
                    // still empty waits again.
                    while (queue.isEmpty()) {
                        queue.wait();
                    }
                    batch = queue.poll();
                }
                // The batch is written outside the lock, so new batches can be queued meanwhile.
                // Each packet goes back to the pool right after its write, so whoever queued it
                // must not touch it afterwards.
                for (Packet packet : batch) {
                    output.write(packet.buffer, 0, packet.bufferLength);
                    PacketPool.recycle(packet);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the tunnel was closed
        } finally {
            // This is in finally, so it runs whatever ends the loop.
            ProxyWorker.finishedThreads.add("PacketWriter");
            onExit.execute();
        }
    }
}
