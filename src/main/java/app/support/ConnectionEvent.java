/*
 * Immutable record of one decision on a connection: the remote end, the protocol, the owning app's
 * uid, names and packages, and the time it was made.
 */
package app.support;

import com.pixplicity.dinolib.app.PackageNames;

/**
 * A connection the proxy worker decided on.
 */
public final class ConnectionEvent {

    /**
     * 0 logged without a rule, 1 allowed, 2 denied.
     */
    public final int kind;
    public final int code;
    /**
     * The address array is kept as passed, not copied.
     */
    public final byte[] serverIp;
    public final int serverPort;
    /**
     * IP protocol number, as in Connection: 6 for TCP, 17 for UDP.
     */
    public final int protocol;
    public final int uid;
    public final String allAppName;
    public final String appName;
    public final PackageNames packageNames;
    public final long time;

    public ConnectionEvent(int kind, int code, byte[] serverIp, int serverPort, int protocol, int uid, String allAppName,
                           String appName, PackageNames packageNames, long time) {
        this.kind = kind;
        this.code = code;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.protocol = protocol;
        this.uid = uid;
        this.allAppName = allAppName;
        this.appName = appName;
        this.packageNames = packageNames;
        this.time = time;
    }
}
