/*
 * Contract between the proxy worker and one relayed flow. A flow is asked whether it waits for a
 * decision, then pumped or aborted. It is fed app packets through enqueue, channel events through
 * onSelectionKey and timer ticks through onTimeout. Any false return ends it. The address and port
 * getters plus the protocol form the key ConnectionTable stores it under.
 */
package app.support;

import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.proxy.Packet;

import java.nio.channels.SelectionKey;

/**
 * One relayed flow of an app, TCP or UDP, as the proxy worker drives it. Each false return means
 * the flow is over and the worker drops it.
 */
public interface Connection {

    PackageNames getPackageNames();

    /**
     * Whether the flow waits for its decision before connecting out.
     */
    boolean isConnectPending();

    /**
     * Starts the outbound connection.
     */
    boolean pump();

    /**
     * Refuses the flow towards the app.
     */
    boolean abort();

    /**
     * Handles a ready event on one of the flow's channels; false means the flow is over.
     */
    boolean onSelectionKey(SelectionKey key);

    /**
     * Handles a packet of the flow that came from the app.
     */
    boolean enqueue(Packet packet);

    /**
     * @return the remote address
     */
    byte[] getRemoteAddress();

    /**
     * @return the remote port
     */
    int getRemotePort();

    /**
     * @return the app's local address
     */
    byte[] getLocalAddress();

    /**
     * @return the app's local port
     */
    int getLocalPort();

    /**
     * @return the IP protocol number, 6 for TCP or 17 for UDP
     */
    int getProtocolNumber();

    /**
     * Called when the flow's scheduled time has come.
     */
    boolean onTimeout();

    /**
     * Releases what the flow holds once it is dropped.
     */
    void reset();

    ProtocolHandler getListener();

    /**
     * Attaches the ProtocolHandler that getListener returns.
     */
    void setListener(ProtocolHandler listener);
}
