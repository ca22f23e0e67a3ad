package device;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN tunnel interface and for the kernel's connection tables, in tests
 * under Robolectric. The tunnel is a connected pair of UDP sockets on 127.0.0.1, so that each
 * write is one packet as on a tun device: the VPN gets one end from establish(), the test plays
 * the apps on the other end (appEnd). The apps' sockets, which the test registers with
 * openSocket, are listed in the format of /proc/self/net/tcp and /proc/self/net/udp.
 */
public final class TunDevice {

    /**
     * The VPN's ends; never released, since the VPN closes their descriptors itself.
     */
    private static final List<DatagramChannel> vpnEnds = new ArrayList<>();
    private static final List<String[]> sockets = new ArrayList<>();

    /**
     * The apps' end of the last tunnel.
     */
    public static volatile DatagramChannel appEnd;

    static ParcelFileDescriptor establish() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel vpn = DatagramChannel.open().bind(loopback);
        DatagramChannel app = DatagramChannel.open().bind(loopback);
        vpn.connect(app.getLocalAddress());
        app.connect(vpn.getLocalAddress());
        synchronized (vpnEnds) {
            vpnEnds.add(vpn);
        }
        appEnd = app;
        return new TunnelFd(descriptor(vpn), app);
    }

    /**
     * Lists an app's socket in the kernel table "tcp" or "udp".
     */
    public static synchronized void openSocket(String table, int uid, byte[] localIp, int localPort, byte[] remoteIp, int remotePort, int state) {
        // Unlike the kernel's lines, each ends at the inode, and the queues, timers and timeout
        // are always zero; sl and inode both come from the row count, so the first socket gets sl
        // 0 and inode 1000.
        sockets.add(new String[]{table, String.format("%4d: %s:%04X %s:%04X %02X 00000000:00000000 00:00000000 00000000 %5d        0 %d",
                sockets.size(), hex(localIp), localPort, hex(remoteIp), remotePort, state, uid, 1000 + sockets.size())});
    }

    /**
     * The lines of a /proc/self/net table, header first; the IPv6 tables hold no sockets.
     */
    static synchronized List<String> table(String path) {
        List<String> lines = new ArrayList<>();
        lines.add("  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode");
        String table = path.substring(path.lastIndexOf('/') + 1);
        for (String[] socket : sockets) {
            if (socket[0].equals(table)) {
                lines.add(socket[1]);
            }
        }
        return lines;
    }

    public static synchronized void reset() throws IOException {
        sockets.clear();
        if (appEnd != null) {
            appEnd.close();
            appEnd = null;
        }
    }

    /**
     * The kernel writes an IPv4 address as one little-endian hex word.
     */
    private static String hex(byte[] ip) {
        return String.format("%02X%02X%02X%02X", ip[3], ip[2], ip[1], ip[0]);
    }

    private static FileDescriptor descriptor(DatagramChannel channel) throws IOException {
        try {
            Field field = channel.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            return (FileDescriptor) field.get(channel);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * The VPN's descriptor. Closing it wakes the VPN's reader, which waits in a blocking read,
     * with an empty packet.
     */
    private static final class TunnelFd extends ParcelFileDescriptor {
        private final FileDescriptor descriptor;
        private final DatagramChannel app;

        TunnelFd(FileDescriptor descriptor, DatagramChannel app) {
            super(new ParcelFileDescriptor(descriptor));
            this.descriptor = descriptor;
            this.app = app;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return descriptor;
        }

        @Override
        public int getFd() {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return field.getInt(descriptor);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Unlike ParcelFileDescriptor.close, this leaves the descriptor open and only sends the
         * VPN's end an empty packet from the apps' end.
         */
        @Override
        public void close() {
            try {
                app.write(ByteBuffer.allocate(0));
            } catch (IOException e) {
                // the test closed its end already
            }
        }
    }
}
