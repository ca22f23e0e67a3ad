package app.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This Socket Factory does not do much except enable TLS security.
 */
public class TlsSocketFactory implements LayeredSocketFactory
{
    /**
     * Built lazily on the first socket request, then reused by both createSocket methods.
     */
    private SSLContext sslContext = null;

    /** The server's certificate must be issued for the host that was asked for. */
    private static final X509HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    private static SSLContext createSslContext() throws IOException {

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source.
            ctx.init(null, null, null);
            return ctx;
        } catch (Exception e) {
            // Only the message is carried over, so callers see a single IOException type.
            throw new IOException(e.getLocalizedMessage());
        }
    }

    /**
     * The socket is opened later
     *
     * @return  the unconnected socket
     */
    @Override
    public Socket createSocket() throws IOException {

        // Create sslContext once and only once
        if (sslContext == null) {
            sslContext = createSslContext();
        }

        // The socket is returned unconnected; connectSocket binds and connects it.
        return sslContext.getSocketFactory().createSocket();
    }


    /**
     * Connects a socket to the target host with the given
     * remote host, port, and local address.
     *
     * @param sock        the socket to connect, or <code>null</code>
     *                    to create a new socket
     * @param target      the target host of the request
     * @param port        the port to connect to on the target host
     * @param local       the local address to bind the socket to, or
     *                    <code>null</code> for any
     * @param localPort   the port to bind the socket to, or
     *                    <code>-1</code> for any
     * @param params      additional parameters for connecting
     * @return  the connected socket. The connected socket must have
     *          an {@link java.net.Socket#isConnected isConnected}
     *          method that returns <code>true</code>.  The returned
     *          {@link java.net.Socket Socket}
     *          does <br />
     *          not need to be the <code>sock</code> passed in, but
     *          all information about the socket must be the same.
     *
     * @throws IOException .
     */
    @Override
	public Socket connectSocket(Socket sock, String target, int port, InetAddress local, int localPort, HttpParams params)
            throws IOException
    {
        // Get the timeout values from the parameters
        int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
        // The connect timeout limits only the connect call, while the socket timeout is applied to
        // reads afterwards. For both, 0 means no limit.
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        // Create the socket address
        InetSocketAddress remoteAddress = new InetSocketAddress(target, port);

        // Create a socket to use
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        // If we want to bind the socket to an address and port
        if ((local != null) || (localPort > 0))
        {
            // we need to bind explicitly
            if (localPort < 0)
            {
                // the socket routines don't accept -1, confusing isBound()
                localPort = 0;
            }
            // A null local address binds the wildcard address, and port 0 lets the system pick a
            // port.
            InetSocketAddress isa = new InetSocketAddress(local, localPort);
            // Binding has to happen before connect, or the bind fails on an already bound socket.
            sslsock.bind(isa);
        }

        try {
            // Connect to the remote address
            sslsock.connect(remoteAddress, connectTimeout);

            // All done
            sslsock.setSoTimeout(soTimeout);
            // The read timeout is applied only after connect, so the connect call is limited by the
            // connect timeout alone. The handshake then runs under the read timeout, and the
            // server's certificate must name the target host.
            hostnameVerifier.verify(target, sslsock);
        } catch (IOException e) {
            // A socket that fails to connect, or whose certificate names another host, is closed.
            sslsock.close();
            throw e;
        }
        return sslsock;
    }

    /**
     * Returns true because we are a secure socket connection
     * @param socket the socket to test.
     *
     * @return  <code>true</code> if the connection of this socket can
     *          be considered secure, <br/>
     *          <code>false</code> otherwise
     */
    @Override
    public boolean isSecure(Socket socket) {
        // Always true, whatever socket is passed.
        return true;
    }

    /**
     * Creates a layered socket over an existing socket connection.
     *           Though a new socket is created,
     *           it must be use the {@link Socket#getInetAddress() host's address}.
     *           The <code>port</code> parameter is the target port. Specify
     *           <code>autoClose</code> as {@code true} to close
     *           <code>socket</code> automatically when the newly created socket
     *           gets closed.
     *
     * @return  a layered socket
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        // Create sslContext once and only once
        if (sslContext == null) {
            sslContext = createSslContext();
        }

        // Layers TLS over an existing connection to host and port. When autoClose is true, closing
        // the TLS socket also closes the underlying one.
        SSLSocket sslsock = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        hostnameVerifier.verify(host, sslsock);
        return sslsock;
    }

    /**
     * Factories of the same class are equal
     *
     * @param o Object to compare with.
     * @return true if the other object has the same class
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by exact class, so a subclass instance never equals a plain
        // TlsSocketFactory.
        return ((o != null) && (this.getClass().equals(o.getClass())));
    }

    /**
     * @return a hash code based on this factory's class
     */
    @Override
    public int hashCode() {
        // Every instance returns the same hash, which is consistent with class-based equality.
        return TlsSocketFactory.class.hashCode();
    }

}
