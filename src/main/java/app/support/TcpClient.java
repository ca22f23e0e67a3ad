/*
 * Drives one TCP flow from the VPN tunnel through a non-blocking socket channel watched by a
 * selector. The worker calls pump to start connecting, enqueue for packets from the tunnel,
 * onSelectionKey when the selector fires and onTimeout for retransmission. Sequence numbers,
 * buffers and protocol state live in the TcpSession built in the constructor, which receives this
 * client. Once the connect completes, it queues a SYN-ACK on the worker's outgoing packets and
 * marks the session established.
 */
package app.support;

import android.net.VpnService;
import android.util.Log;

import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.proxy.Packet;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;

public final class TcpClient implements Connection {
    final PackageNames packageNames;
    final TcpSession session;
    final VpnService service;
    final ProxyWorker worker;
    final Selector selector;
    /**
     * Starts null; abort and onTimeout check for that, but onSelectionKey and registerChannel need
     * it set before key events arrive.
     */
    SocketChannel channel = null;
    /**
     * These two flags form the selector interest set each time registerChannel runs; reading is on
     * by default, writing off.
     */
    boolean writeEventEnabled = false;
    boolean readEventEnabled = true;
    private ProtocolHandler listener = null;
    /**
     * Counts events for this client, separate from the counters kept in session.stats.
     */
    final ConnectionStats stats = new ConnectionStats();

    private final long startTime = System.currentTimeMillis();

    TcpClient(VpnService vpnService, ProxyWorker worker, Selector selector,
              PackageNames packageNames, byte[] remoteAddress, int remotePort,
              byte[] localAddress, int localPort, int seqNumber) {
        this.service = vpnService;
        this.worker = worker;
        this.selector = selector;
        this.packageNames = packageNames;
        session = new TcpSession(this, remoteAddress, remotePort, localAddress, localPort, seqNumber);
    }

    @Override
    public PackageNames getPackageNames() {
        return packageNames;
    }

    @Override
    public boolean isConnectPending() {
        return session.state == TcpSession.TcpState.CONNECTING;
    }

    @Override
    public boolean pump() {
        return session.connect();
    }

    @Override
    public boolean abort() {
        // Closing errors are swallowed so the RST is still sent, and abort always reports true.
        session.stats.aborts++;
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception ignored) {
        }
        session.sendRst();
        return true;
    }

    @Override
    public boolean onSelectionKey(SelectionKey key) {
        if (key.isConnectable()) {
            stats.connectAttempts++;
            try {
                // False means the connect is still in progress, so the client stays alive and
                // waits for the next connectable event.
                if (!channel.finishConnect()) {
                    stats.connectPending++;
                    Log.i("TCPClient", "finishConnect returned false!!");
                    return true;
                }
                // Registering again replaces the connect interest with the read and write flags
                // and keeps this client as the key's attachment.
                registerChannel();
            } catch (IOException e) {
                stats.connectErrors++;
                Log.i("TCPClient", "finishConnect IO exception!! " + e.toString());
                try {
                    channel.close();
                } catch (Exception ignored) {
                }
                // A timeout closes the channel without resetting the tunnel side; other I/O errors
                // also send an RST. Returning false tells the caller the connection failed.
                if (!(e instanceof SocketTimeoutException)) session.sendRst();
                return false;
            }
            session.stats.connects++;
            // Our side's initial sequence number is random.
            session.seqBase = new Random().nextInt();
            // A pooled packet is filled with an IP/TCP header carrying SYN|ACK, using seqBase as
            // the sequence number and writeSeqBase in the acknowledgement position.
            Packet packet = PacketPool.obtain();
            // flags 18 = SYN | ACK
            packet.bufferLength = Packet.addIpTcpHeaderNative(packet.buffer, session.remoteAddr, session.remotePort,
                    session.localAddr, session.localPort, session.seqBase, session.writeSeqBase, 18,
                    session.writeBuf.remaining(), 0);
            stats.packetsSent++;
            worker.outgoingPackets.addLast(packet);
            // The SYN consumes one sequence number, so seqBase advances only after the header has
            // been built with the old value.
            session.seqBase++;
            session.state = TcpSession.TcpState.ESTABLISHED;
        }

        // Read and write readiness are handled in the same call as a completed connect; if either
        // handler returns false, the whole call returns false.
        if (key.isReadable()) {
            stats.readEvents++;
            if (!session.onSockReadReady()) return false;
        }

        if (key.isWritable()) {
            stats.writeEvents++;
            if (!session.onSockWriteReady()) return false;
        }

        return true;
    }

    @Override
    public boolean enqueue(Packet segmentBuffer) {
        return session.onTunInput(segmentBuffer);
    }

    @Override
    public byte[] getRemoteAddress() {
        return session.remoteAddr;
    }

    @Override
    public int getRemotePort() {
        return session.remotePort;
    }

    @Override
    public byte[] getLocalAddress() {
        return session.localAddr;
    }

    @Override
    public int getLocalPort() {
        return session.localPort;
    }

    @Override
    public int getProtocolNumber() {
        // IP protocol number of TCP
        return 6;
    }

    @Override
    public String toString() {
        String result = "";

        result += "prot: TCP\n";
        result += session.toString();
        result += stats.toString();
        result += "isPending: " + isConnectPending() + "\n";
        result += "chan: " + (channel == null ? "(none)" : channel.toString()) + "\n";
        result += "writeEventEnabled: " + writeEventEnabled + "\n";
        result += "readEventEnabled: " + readEventEnabled + "\n";

        return result;
    }

    @Override
    public boolean onTimeout() {
        // The timeout doubles on each call. Starting from 1000 ms, retries are scheduled after
        // 2000, 4000 and so on up to 64000 ms, and the call after the 64000 ms wait gives up here
        // and closes the channel.
        if (session.retransmitTimeout >= 60000L) {
            Log.i("TCP", "TCP timeout expired");
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        // Unacknowledged data is resent and the duplicate-ack counter cleared before the next,
        // longer wait is scheduled.
        session.sendPendingData();
        session.sameAckCount = 0;
        // back off exponentially
        session.retransmitTimeout *= 2L;
        worker.schedule(this, session.retransmitTimeout);
        return true;
    }

    @Override
    public void reset() {
        // Both buffers go back to the pool, and the fields are nulled so the session no longer
        // holds the released buffers.
        BufferPool.release(session.readBuf);
        BufferPool.release(session.writeBuf);
        session.readBuf = null;
        session.writeBuf = null;
    }

    @Override
    public ProtocolHandler getListener() {
        return listener;
    }

    @Override
    public void setListener(ProtocolHandler listener) {
        this.listener = listener;
    }

    void registerChannel() throws IOException {
        if (channel == null) {
            // The message includes the full state dump from toString to help diagnose why no
            // channel was set.
            throw new IOException("chan is null. " + toString());
        }
        int ops = 0;
        if (readEventEnabled) ops |= SelectionKey.OP_READ;
        if (writeEventEnabled) ops |= SelectionKey.OP_WRITE;
        // This client is attached to the key, so the selected key leads back to it.
        channel.register(selector, ops, this);
    }

}
