package app.support;

import com.pixplicity.dinolib.proxy.Packet;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tunnel: one IPv4 packet per read, handed to the worker's pending list. The tunnel is
 * non-blocking, so a read of 0 bytes means nothing has come yet.
 */
final class TcpRelay implements Runnable {

    final Thread thread = new Thread(this, "TcpRelay");
    private final FileInputStream input;
    private final ProxyWorker worker;
    private final Task onExit;
    private volatile boolean stopped = false;

    TcpRelay(FileDescriptor fileDescriptor, ProxyWorker worker, Task onExit) {
        this.input = new FileInputStream(fileDescriptor);
        this.worker = worker;
        this.onExit = onExit;
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                Packet packet = PacketPool.obtain();
                int length = input.read(packet.buffer, 0, packet.buffer.length);
                if (length < 0) {
                    PacketPool.recycle(packet);
                    return;
                }
                if (length == 0) {
                    PacketPool.recycle(packet);
                    Thread.sleep(10);
                    continue;
                }
                packet.bufferLength = length;
                synchronized (worker.pendingPackets) {
                    worker.pendingPackets.add(packet);
                }
                worker.selector.wakeup();
            }
        } catch (IOException | InterruptedException e) {
            // the tunnel was closed
        } finally {
            ProxyWorker.finishedThreads.add("TcpRelay");
            onExit.execute();
        }
    }

    void stop() {
        stopped = true;
        thread.interrupt();
    }
}
