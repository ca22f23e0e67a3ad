/*
 * Exercises the firewall proxy engine through the test tunnel against real servers on the loopback
 * address: TCP echo for an allowed app, silence then reset for a blocked one, a UDP reply, logging
 * of a first connection that has no rule, a reset when the rule changes, two TcpSession edge cases
 * on a worker that is never started, and byte accounting per app. The app, vpn and usage handles
 * and the helpers send, receive, receiveTcp, tcp, udp, await, installApp and startVpn are
 * inherited. Each scenario installs the app and opens its tunnel socket before startVpn, then
 * speaks raw packets through the tunnel and parses what comes back as Segment.
 */
package app.support;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pixplicity.dinolib.app.DinoVpnService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.proxy.Packet;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import device.TunDevice;
import support.Firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The firewall engine through the tunnel, with real servers on 127.0.0.1.
 */
public class ProxyEngineTest extends TunnelTestBase {

    @Test
    public void allowedAppGetsItsTcpEcho() throws Exception {
        // With uid 10001 the app's port is 40001, which exchange then uses.
        EchoServer server = startWithTcpApp("com.example.allowed", 10001, Firewall.RuleType.ALLOW, true);

        assertEquals("hello", new String(exchange(40001, server.port, "hello").payload));
    }

    @Test
    public void blockedAppIsRefusedAndReachesNoServer() throws Exception {
        EchoServer server = startWithTcpApp("com.example.blocked", 10002, Firewall.RuleType.BLOCK, true);

        // A SYN with sequence 1000 from a blocked app gets no answer at all within 500 ms.
        send(tcp(40002, server.port, 1000, 0, SYN, new byte[0]));
        assertNull("no answer to a denied SYN", receive(500));
        // Data for a connection that was never set up is answered with a reset carrying no
        // payload.
        send(tcp(40002, server.port, 1001, 1, ACK | PSH, "hello".getBytes()));
        receiveTcp(RST, 0);
        // The pause gives the engine time to act, and the server must still have accepted nothing.
        Thread.sleep(200);
        assertEquals(0, server.accepted.get());
    }

    @Test
    public void allowedAppGetsItsUdpReply() throws Exception {
        installApp("com.example.udp", 10003, Firewall.RuleType.ALLOW);
        // One datagram is answered with the same text prefixed by "re:", which is why the reply
        // length is the received length plus 3.
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                DatagramPacket datagram = new DatagramPacket(new byte[1500], 1500);
                server.receive(datagram);
                server.send(new DatagramPacket(("re:" + new String(datagram.getData(), 0, datagram.getLength())).getBytes(),
                        datagram.getLength() + 3, datagram.getSocketAddress()));
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        TunDevice.openSocket("udp", 10003, APP_IP, 40003, SERVER_IP, server.getLocalPort(), 7);
        startVpn();

        send(udp(40003, server.getLocalPort(), "ping".getBytes()));
        Segment reply = receive(5000);
        // 17 is the IP protocol number for UDP.
        assertEquals(17, reply.protocol);
        assertEquals(40003, reply.appPort);
        assertEquals(server.getLocalPort(), reply.serverPort);
        assertEquals("re:ping", new String(reply.payload));
        server.close();
    }

    @Test
    public void firstConnectionWithoutRuleIsLoggedWithItsHostName() throws Exception {
        EchoServer server = startWithTcpApp("com.example.unruled", 10004, null, true);

        assertEquals("hello", new String(exchange(40004, server.port, "hello").payload));
        final String host = InetAddress.getByName("127.0.0.1").getCanonicalHostName();
        assertTrue(!host.equals("127.0.0.1"));
        final Uri pending = Uri.parse("content://com.pelvevik.provider/pending");
        await(() -> {
            Cursor cursor = app.getContentResolver().query(pending, new String[]{"serverHost", "serverPort", "localPort"},
                    "pkgName = ?", new String[]{"com.example.unruled"}, null);
            // Exactly one pending row must exist for the package, with the resolved name, the
            // server's port and the app's port 40004.
            boolean logged = cursor.moveToFirst() && host.equals(cursor.getString(0))
                    && cursor.getInt(1) == server.port && cursor.getInt(2) == 40004 && cursor.getCount() == 1;
            cursor.close();
            return logged;
        });
    }

    @Test
    public void ruleChangeResetsOpenConnection() throws Exception {
        // The server keeps this connection open after echoing, so it can report when the engine
        // closes it.
        EchoServer server = startWithTcpApp("com.example.changed", 10005, Firewall.RuleType.ALLOW, false);
        exchange(40005, server.port, "hello");

        // The app's rule is switched to BLOCK, and reloading the rules and sending the service a
        // start command make the engine apply it to open connections.
        Firewall.getInstance(app).setRule(Firewall.Scope.APP, "changed", PackageNames.of(new String[]{"com.example.changed"}), Firewall.RuleType.BLOCK);
        DinoVpnService.reloadRules();
        vpn.get().onStartCommand(startedService(4), 0, 2);

        // The engine resets the app's side and closes the server's side, which the server sees as
        // end of stream.
        receiveTcp(RST, 0);
        await(() -> server.closedByPeer);
    }

    @Test
    public void readyReadOfNoBytesKeepsTheConnectionOpen() throws Exception {
        TcpClient client = idleSession();
        // A read that returns no bytes still reports success and queues nothing, so the app never
        // gets a FIN.
        assertTrue(client.session.onSockReadReady());
        assertTrue("no FIN to the app", client.worker.outgoingPackets.isEmpty());
    }

    @Test
    public void finWhoseDataDoesNotAllFitIsNotAcknowledged() throws Exception {
        TcpSession session = idleSession().session;
        // With the position three bytes short of capacity, only 3 of the 5 payload bytes can be
        // buffered.
        session.writeBuf.position(session.writeBuf.capacity() - 3);
        // 5 bytes and FIN|ACK at the next sequence number: 3 bytes fit
        Packet segment = PacketPool.obtain();
        // Payload starts after 40 header bytes and the IP length is 45, so the segment carries 5
        // bytes.
        segment.payloadOffset = 40;
        segment.ipTotalLength = 45;
        // The sequence number is exactly the next byte the session expects.
        segment.sequenceNumber = session.writeSeqBase + session.writeBuf.position();
        segment.acknowledgementNumber = session.seqBase;
        // 17 sets the FIN (1) and ACK (16) bits.
        segment.tcpFlags = 17;
        assertTrue(session.onTunInput(segment));
        Packet ack = session.client.worker.outgoingPackets.poll();
        // The acknowledgement moves forward by the 3 bytes that fit and does not count the FIN,
        // because the data before it was cut short.
        assertEquals(segment.sequenceNumber + 3, new Segment(Arrays.copyOf(ack.buffer, ack.bufferLength)).ack);
    }

    @Test
    public void relayedBytesAreChargedToTheApp() throws Exception {
        EchoServer server = startWithTcpApp("com.example.counted", 10006, Firewall.RuleType.ALLOW, true);

        exchange(40006, server.port, "hello");
        // Flag 1 is FIN; waiting for it lets the engine finish counting the exchange before usage
        // is read.
        receiveTcp(1, 0); // the server's FIN
        // 5 bytes each way, 40 header bytes each
        assertEquals(90, usage.get().getAppUsage("com.example.counted").totalBytes);
    }

    /**
     * A session of a worker that is not started, connected to an idle server.
     */
    private TcpClient idleSession() throws Exception {
        // A loopback server on a free port that never accepts, so the session's channel stays
        // idle.
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // The worker reads and writes a temporary file in place of a tunnel and is never started.
        ProxyWorker worker = new ProxyWorker(null, ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE));
        // A plain deque makes the packets the session queues for the app readable by the test.
        worker.outgoingPackets = new ArrayDeque<>();
        TcpClient client = new TcpClient(null, worker, worker.selector, PackageNames.of(new String[]{"com.example.idle"}),
                SERVER_IP, server.socket().getLocalPort(), APP_IP, 40010, 1000);
        // The channel connects in blocking mode and only then switches to non-blocking, as the
        // selector needs.
        client.channel = SocketChannel.open(server.getLocalAddress());
        client.channel.configureBlocking(false);
        return client;
    }

    /**
     * Installs the app, starts a server for it and the VPN; the app's port is its uid + 30000.
     */
    private EchoServer startWithTcpApp(String packageName, int uid, Integer ruleType, boolean closeAfterEcho) throws Exception {
        installApp(packageName, uid, ruleType);
        EchoServer server = new EchoServer(closeAfterEcho);
        // For example uid 10002 gives app port 40002.
        TunDevice.openSocket("tcp", uid, APP_IP, uid + 30000, SERVER_IP, server.port, 2);
        startVpn();
        return server;
    }

    /**
     * Opens a connection through the tunnel, sends the message and returns the server's answer.
     */
    private Segment exchange(int appPort, int serverPort, String message) throws Exception {
        // The client starts at sequence 1000, so the SYN-ACK must acknowledge 1001.
        send(tcp(appPort, serverPort, 1000, 0, SYN, new byte[0]));
        Segment synAck = receiveTcp(SYN | ACK, 0);
        assertEquals(1001, synAck.ack);
        // Data goes at 1001 and acknowledges the server's initial sequence plus one, completing
        // the handshake.
        send(tcp(appPort, serverPort, 1001, synAck.seq + 1, ACK | PSH, message.getBytes()));
        return receiveTcp(ACK | PSH, message.length());
    }

    /**
     * Echoes the first message of each connection; then closes it, or waits for the other end to.
     */
    static final class EchoServer {
        /**
         * Listens on a free loopback port with a backlog of 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final int port = socket.getLocalPort();
        final AtomicInteger accepted = new AtomicInteger();
        volatile boolean closedByPeer;

        EchoServer(final boolean closeAfterEcho) throws Exception {
            new Thread(() -> {
                // Only one connection is ever accepted, so each server serves a single test
                // connection.
                try (Socket connection = socket.accept()) {
                    accepted.incrementAndGet();
                    InputStream input = connection.getInputStream();
                    byte[] buffer = new byte[1500];
                    // Echoes whatever the first read returns; if that read hits end of stream at
                    // once, the write throws and the catch marks the connection as closed by the
                    // peer.
                    connection.getOutputStream().write(buffer, 0, input.read(buffer));
                    if (!closeAfterEcho) {
                        // A read returning -1 means the engine closed its side.
                        closedByPeer = input.read() < 0;
                    }
                } catch (Exception e) {
                    closedByPeer = true;
                }
            }).start();
        }
    }
}
