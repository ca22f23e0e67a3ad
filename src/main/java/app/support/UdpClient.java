/*
 * Relays one UDP flow between the tunnel side (local address and port) and a remote host. pump
 * opens the outbound channel and registers it with the selector, with this object as the
 * attachment. onSelectionKey turns each received datagram into an IPv4/UDP packet and queues it on
 * the worker, while enqueue sends a tunnel packet's payload out. pump must run first, since
 * channel is null until then. A helper thread closes the channel after three seconds, and every
 * datagram in either direction is counted for the first package name.
 */
package app.support;

import android.net.VpnService;
import android.util.Log;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.proxy.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class UdpClient implements Connection {

	private final ConnectionStats stats = new ConnectionStats();
	private final VpnService service;
	private final ProxyWorker worker;
	private final Selector selector;
	private final PackageNames names;
	/**
	 * These are IPv4 addresses, and only bytes 0 to 3 are read. Packets built here run from remote
	 * to local.
	 */
	private final byte[] remoteAddress;
	private final int remotePort;
	private final byte[] localAddress;
	private final int localPort;

	/**
	 * Volatile because the timer thread sets it. Every path that closes the channel also sets it.
	 */
	volatile boolean closed = false;
	private final long createdAt = System.currentTimeMillis();
	private ProtocolHandler handler = null;
	DatagramChannel channel = null;

	UdpClient(VpnService service, ProxyWorker worker, Selector selector, PackageNames names, byte[] remoteAddress, int remotePort,
			byte[] localAddress, int localPort) {
		this.service = service;
		this.worker = worker;
		this.selector = selector;
		this.names = names;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.localAddress = localAddress;
		this.localPort = localPort;
	}

	@Override
	public PackageNames getPackageNames() {
		return names;
	}

	@Override
	public boolean isConnectPending() {
		return false;
	}

	@Override
	public boolean pump() {
		// Opens a protected, non-blocking DatagramChannel and registers it
		// for read events.
		try {
			channel = DatagramChannel.open();
			// Binding to null picks an ephemeral port on any local address.
			channel.socket().bind(null);
			channel.configureBlocking(false);

			// The channel is only kept open for 3 seconds
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The channel is closed after the delay whatever its traffic, and wakeUp lets
					// the select loop notice. Failures here are ignored.
					try {
						Thread.sleep(3 * 1000);
						channel.close();
						closed = true;
						TunnelManager.getInstance().wakeUp();
					} catch (Exception e) {
						/* we don't need to retry */
					}
				}
			}).start();

			// protect keeps this socket's traffic outside the VPN, so sends do not loop back into
			// the tunnel.
			if (!service.protect(channel.socket())) {
				Log.i("UDPClient", "failed to protect DatagramChannel. ");
				throw new IOException("vpn protect failed");
			}

			channel.register(selector, SelectionKey.OP_READ, this);

		} catch (IOException e) {
			// error creating socket for example
			Log.i("UDPClient", "IO error in allowConnection()");
			try {
				if (channel != null)
					channel.close();
			} catch (Exception e2) {
			} // ignore here
			closed = true;
			return false;
		}
		return true;
	}

	public boolean isDatagram() {
		return true;
	}

	@Override
	public boolean onSelectionKey(SelectionKey key) {
		// called when socket read event is received. We can read data here, and
		// send them to the TUN.
		if (key.isReadable()) {
			stats.readEvents++;
			// receive drops whatever part of a datagram does not fit the 1500-byte buffer. An
			// empty read is treated as the end of the flow.
			ByteBuffer bb = ByteBuffer.allocate(1500);
			try {
				channel.receive(bb);
			} catch (IOException e) {
				Log.i("UDPClient", "onSockEvent: read error " + e);
				try {
					if (channel != null)
						channel.close();
				} catch (Exception e2) {
				} // ignore here
				closed = true;
				return false;
			}
			if (bb.position() == 0) {
				Log.i("UDPClient", "onSockEvent: read no data");
				try {
					if (channel != null)
						channel.close();
				} catch (Exception e2) {
				} // ignore here
				closed = true;
				return false;
			}
			// create IP packet and send it to the tunnel
			Packet p = PacketPool.obtain();
			// The payload is capped at 1372 bytes after the 28 header bytes, so a 1500-byte read
			// becomes a 1400-byte packet.
			int bytes = Math.min(bb.position(), 1372);
			bb.flip();
			bb.get(p.buffer, 28, bytes);
			p.totalLength = bytes + 28;
			p.bufferLength = p.totalLength;
			// In the header, 69 means version 4 with a 20-byte header, flags byte 64 sets Don't
			// Fragment, the TTL is 64 and protocol 17 is UDP. The checksum bytes stay zero until
			// the checksum is computed over all 20 bytes.
			byte[] buf = p.buffer;
			// IPv4 header
			buf[0] = 69;
			buf[1] = 0;
			buf[2] = (byte) (p.totalLength >> 8);
			buf[3] = (byte) p.totalLength;
			buf[4] = 0;
			buf[5] = 0;
			buf[6] = 64;
			buf[7] = 0;
			buf[8] = 64;
			buf[9] = 17;
			buf[10] = 0;
			buf[11] = 0;
			buf[12] = remoteAddress[0];
			buf[13] = remoteAddress[1];
			buf[14] = remoteAddress[2];
			buf[15] = remoteAddress[3];
			buf[16] = localAddress[0];
			buf[17] = localAddress[1];
			buf[18] = localAddress[2];
			buf[19] = localAddress[3];
			short ipChecksum = Packet.calcCheckSum(0, buf, 0, 20);
			buf[10] = (byte) (ipChecksum >> 8);
			buf[11] = (byte) ipChecksum;
			// UDP header
			buf[20] = (byte) (remotePort >> 8);
			buf[21] = (byte) remotePort;
			// The remote port is the source and the local port the destination. The UDP length
			// covers header plus payload, so 100 payload bytes give 108.
			buf[22] = (byte) (localPort >> 8);
			buf[23] = (byte) localPort;
			buf[24] = (byte) (bytes + 8 >> 8);
			buf[25] = (byte) (bytes + 8);
			buf[26] = 0;
			buf[27] = 0;
			int udpLength = bytes + 8;
			// UDP checksum includes the pseudo header (addresses, protocol, length)
			short udpChecksum = Packet.calcCheckSum(udpLength + 17 + 0
					+ ((remoteAddress[0] & 0xff) << 8 | remoteAddress[1] & 0xff)
					+ ((remoteAddress[2] & 0xff) << 8 | remoteAddress[3] & 0xff)
					+ ((localAddress[0] & 0xff) << 8 | localAddress[1] & 0xff)
					+ ((localAddress[2] & 0xff) << 8 | localAddress[3] & 0xff), buf, 20, udpLength);
			// The initial sum folds in protocol 17, the UDP length and the four 16-bit address
			// words. The checksum then runs over the UDP header and payload.
			buf[26] = (byte) (udpChecksum >> 8);
			buf[27] = (byte) udpChecksum;
			final int packetLength = p.totalLength; // used to record data usage
			final String firstName; // used to record data usage
			if (names != null && names.names.length > 0) {
				firstName = names.names[0];
			} else {
				firstName = null;
			}
			// bind delivers the service through a callback, so usage may be recorded after this
			// method returns. packetLength and firstName are captured as finals for that callback.
			DataUsageService.bind(new DataUsageService.UsageCallback() {
				@Override
				public void onReady(DataUsageService service) {
					service.recordUsage(firstName, packetLength);
				}
			});
			worker.outgoingPackets.addLast(p);
		}
		return true;
	}

	@Override
	public boolean enqueue(Packet p) {
		// called with a packet from the tunnel; its UDP payload is sent
		// through the channel.
		ByteBuffer bb = ByteBuffer.allocate(1500);
		// With a 20-byte IP header and udpLength 108, 100 payload bytes are read starting at index
		// 28.
		int payloadLength = p.udpLength - 8;
		int payloadIndex = p.ipHeaderLength + 8;
		// A malformed length skips the send but still returns true, so the packet is dropped
		// silently.
		if (payloadLength >= 0 && payloadLength <= 1500
				&& payloadIndex >= 0 && payloadIndex + payloadLength <= p.buffer.length) {
			bb.put(p.buffer, payloadIndex, payloadLength);
			bb.flip();
			try {
				// The target comes from the packet's own destination, not from remoteAddress.
				InetSocketAddress addr = new InetSocketAddress(InetAddress.getByAddress(p.destinationAddress),
						p.destinationPort);
				final int sent = channel.send(bb, addr);
				final String firstName;
				if (names != null && names.names.length > 0) {
					firstName = names.names[0];
				} else {
					firstName = null;
				}
				DataUsageService.bind(new DataUsageService.UsageCallback() {
					@Override
					public void onReady(DataUsageService service) {
						// Usage adds 28 bytes, for a 20-byte IP header and an 8-byte UDP header,
						// to the bytes sent.
						service.recordUsage(firstName, sent + 20 + 8);
					}
				});
				return true;
			} catch (IOException e) {
				Log.i("UDPClient", "onTunInput: failed to write packet to server " + e);
				try {
					if (channel != null)
						channel.close();
				} catch (Exception e2) {
				} // ignore here
				closed = true;
				return false;
			}
		}
		return true;
	}

	@Override
	public byte[] getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public byte[] getLocalAddress() {
		return localAddress;
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * 17 is the IP protocol number for UDP.
	 */
	@Override
	public int getProtocolNumber() {
		return 17;
	}

	public boolean isConnected() {
		return true;
	}

	@Override
	public void reset() {
		// nothing to do
	}

	@Override
	public boolean abort() {
		return true;
	}

	@Override
	public boolean onTimeout() {
		return false;
	}

	@Override
	public ProtocolHandler getListener() {
		return handler;
	}

	@Override
	public void setListener(ProtocolHandler handler) {
		this.handler = handler;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += "prot: UDP\n";
		ret += stats.toString();
		ret += "isPending: " + isConnectPending() + "\n";
		ret += "chan: " + (channel != null ? channel.toString() : "(none)") + "\n";
		return ret;
	}

}
