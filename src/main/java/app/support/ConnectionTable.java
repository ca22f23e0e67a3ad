/*
 * Indexes a worker's flows by a string key built from remote IPv4 address, remote port, the app's
 * port and protocol. A packet from the app is looked up with its destination as the remote side
 * and its source port as the app's port. This matches how add and remove key a Connection from its
 * own getters.
 */
package app.support;

import com.pixplicity.dinolib.proxy.Packet;

import java.util.HashMap;

/**
 * The worker's flows, keyed by remote address and port, the app's port and the protocol.
 */
final class ConnectionTable {

    public final HashMap<String, Connection> map = new HashMap<>();

    private static String key(byte[] remoteAddress, int remotePort, int localPort, int protocol) {
        return (remoteAddress[0] & 0xFF) + "." + (remoteAddress[1] & 0xFF) + "." + (remoteAddress[2] & 0xFF) + "." + (remoteAddress[3] & 0xFF)
                + ":" + remotePort + ":" + localPort + ":" + protocol;
    }

    /**
     * The flow of a parsed packet from the app, whose destination is the remote end and whose
     * source port is the app's port.
     */
    Connection find(Packet packet) {
        return map.get(key(packet.destinationAddress, packet.destinationPort, packet.sourcePort, packet.protocol));
    }

    void add(Connection connection) {
        map.put(key(connection), connection);
    }

    void remove(Connection connection) {
        // Removal rebuilds the key from the getters, so they must return the same values they did
        // when the flow was added.
        map.remove(key(connection));
    }

    private static String key(Connection c) {
        return key(c.getRemoteAddress(), c.getRemotePort(), c.getLocalPort(), c.getProtocolNumber());
    }
}
