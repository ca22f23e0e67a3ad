/*
 * Relays one TCP connection between an app on the TUN side and a non-blocking SocketChannel, which
 * connect must open before the socket callbacks run. onTunInput stores app bytes that match the
 * expected sequence number in writeBuf, and onSockWriteReady drains them to the socket. Bytes read
 * by onSockReadReady go to the app as data packets and stay in readBuf until onTunInput sees them
 * ACKed. writeSeqBase and seqBase are the sequence numbers of each buffer's first byte, and four
 * flags track FIN and shutdown in both directions. Replies are queued on the worker's
 * outgoingPackets, and selector interest is switched through registerChannel.
 */
package app.support;

import android.util.Log;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.proxy.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public final class TcpSession {
	/**
	 * States are plain int constants from 1 to 6, and the state field holds one of them;
	 * TcpSession itself sets only CONNECTING and CONNECTED.
	 */
	public static final class TcpState {
		public static final int CONNECTING;
		public static final int CONNECTED;
		public static final int ESTABLISHED;
		public static final int CLOSING;
		public static final int CLOSED;
		public static final int ERROR;

		protected TcpState() {
		}

		private static final int[] VALUES;
		static {
			CONNECTING = 1;
			CONNECTED = 2;
			ESTABLISHED = 3;
			CLOSING = 4;
			CLOSED = 5;
			ERROR = 6;
			VALUES = (new int[] {
				CONNECTING,
				CONNECTED,
				ESTABLISHED,
				CLOSING,
				CLOSED,
				ERROR
			});
		}
	}

	/**
	 * The client owns the channel, selector, interest flags, stats and worker queue that the
	 * methods here read and write.
	 */
	final TcpClient client;
	public final ConnectionStats stats;

	public int state;

	/**
	 * Addresses are IPv4 byte arrays; connect and toString read only indexes 0 to 3.
	 */
	final byte[] remoteAddr;
	final int remotePort;
	final byte[] localAddr;
	final int localPort;

	int writeSeqBase;	// ack base (=sockWriteBuf[0])

	/**
	 * readBuf holds socket bytes already sent to the app, kept for retransmission until they are
	 * ACKed; writeBuf holds app bytes not yet written to the socket. Between calls both stay in
	 * write mode, with position equal to the byte count.
	 */
	ByteBuffer readBuf;
	ByteBuffer writeBuf;

	private boolean finReceivedFromApp = false;	// FIN received from the app
	private boolean shutdownSent = false;	// socket output has been shut down
	private boolean finSentToApp = false;	// FIN sent to the app
	private boolean finAckReceivedFromApp = false;	// app ACKs finSentToApp
	int seqBase = 0;	// sequence number of sockReadBuf[0]
	private long lastReceivedAck = 0x80000000L;	// init with pseudo value
	int sameAckCount = 0;	// same value in last received ACK number count
	private long lastActiveTime = 0;
	/**
	 * Also serves as the delay passed to worker.schedule: 10 minutes from the constructor, cut to
	 * 10 seconds by a socket write while it is larger, and set to 50 ms after each socket read
	 * that returns data.
	 */
	long retransmitTimeout = 50;	// msec

	TcpSession(final TcpClient client, final byte[] remoteAddr, final int remotePort, final byte[] localAddr, final int localPort, final int writeSeqBase) {
		this.client = client;
		this.stats = client.stats;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.localAddr = localAddr;
		this.localPort = localPort;
		// A SYN uses one sequence number, so the app's first data byte sits at its initial
		// sequence number plus one; for example, an ISN of 1000 puts the first byte at 1001.
		this.writeSeqBase = writeSeqBase+1;	// SYN received

		this.readBuf = BufferPool.obtain();
		this.writeBuf = BufferPool.obtain();
		this.state = TcpState.CONNECTING;

		this.retransmitTimeout = 10 * 60 * 1000;
		client.worker.schedule(client, this.retransmitTimeout);	// TCP session タイムアウト登録
	}

	/**
	 * 保護された非ブロッキング SocketChannel を開き、接続先への接続を開始する。
	 *
	 * @return 接続開始に成功した場合は真。
	 */
	public final boolean connect() {
		// State is set first, so it reads CONNECTED even when this method returns false.
		this.stats.connectCount++;
		this.state = TcpState.CONNECTED;
		try {
			final TcpClient c = this.client;
			c.channel = SocketChannel.open();
			c.channel.configureBlocking(false);
			// If protect refuses the socket, the IOException thrown here is caught below and
			// connect returns false.
			if( ! c.service.protect(c.channel.socket())) {
				Log.i("TCPClient", "failed to protect SocketChannel. ");
				throw new IOException("vpn protect failed");
			}
			// OP_CONNECT, with the client as attachment, lets the selector report when the
			// non-blocking connect finishes; the flags record that read interest is wanted and
			// write interest is not.
			c.channel.register(c.selector, SelectionKey.OP_CONNECT, c);
			c.readEventEnabled = true;
			c.writeEventEnabled = false;
			final byte[] addr = this.remoteAddr;
			final int    port = this.remotePort;
			c.channel.connect(new InetSocketAddress(InetAddress.getByName(String.format("%d.%d.%d.%d", addr[0] & 0xFF, addr[1] & 0xFF, addr[2] & 0xFF, addr[3] & 0xFF)), port));
		} catch (final IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * TUN から受け取った TCP パケットを処理する。
	 * 記録された相手先・アプリのシーケンス番号の整合性をチェック。
	 *
	 * @param packet
	 * @return セッションを継続する場合は真。終了・エラーの場合、偽。
	 */
	public final boolean onTunInput(final Packet packet) {
		this.stats.tunInputCount++;

		// RST (flag bit 4) ends the session at once: the socket is closed, nothing is sent back,
		// and false tells the caller to drop the session.
		if((packet.tcpFlags & 4) != 0x00) {	// RST
			this.stats.rstReceivedCount++;
			Log.i("TCP", "RST received from tun. close socket");

			try {
				if(this.client.channel != null) {
					this.client.channel.close();
				}
			} catch (final Exception e) {
			}
			return false;
		}

		final ByteBuffer   rBuf = this.readBuf;
		final ByteBuffer   wBuf = this.writeBuf;
		final TcpClient    c    = this.client;

		try {
			// TCP header と IPヘッダ以外を バイナリデータとして切り出しする (payload size)
			final int payloadLength = packet.ipTotalLength - packet.payloadOffset;

			// アプリから FIN を受けた後のデータは処理しない
			if( ! this.finReceivedFromApp ) {
				// Data is accepted only at exactly writeSeqBase plus the bytes already buffered;
				// retransmitted and out-of-order segments both fall to the else branch.
				final int     wBuf_pos    = wBuf.position();
				final int     expectedSeq = this.writeSeqBase + wBuf_pos;
				final boolean isValidSeq  = packet.sequenceNumber == expectedSeq;
				if (isValidSeq) {
					this.stats.validSeqCount++;

					if (payloadLength > 0) {
						this.stats.dataPacketCount++;
						// Only what fits is stored, and the ACK below counts only stored bytes, so
						// the app resends the rest; for example, 100 free bytes and a 300-byte
						// payload store 100.
						final int len = Math.min(wBuf.remaining(), payloadLength);
						wBuf.put(packet.buffer, packet.payloadOffset, len);

						final boolean evEnbl = c.writeEventEnabled;
						if( ! evEnbl) {
							c.writeEventEnabled = true;
							// Write interest lets onSockWriteReady drain the buffer to the
							// socket.
							c.registerChannel();
						}
					}else {
						this.stats.headerOnlyCount++;
						// packet has header only
					}
					// A FIN counts only when all the data before it is stored; else the app resends both.
					if((packet.tcpFlags & 1) != 0  &&  wBuf.position() - wBuf_pos >= payloadLength) {	// FIN
						this.finReceivedFromApp = true;
						final boolean evEnbl = c.writeEventEnabled;
						if( ! evEnbl) {
							c.writeEventEnabled = true;
							c.registerChannel();
						}
					}

					// This ACK advertises writeBuf's free space as the window and acknowledges
					// every stored byte, plus one for an accepted FIN.
					sendAck(wBuf.remaining());
				}else{
					this.stats.invalidSeqCount++;
					// 想定順と異なるシーケンスのパケットが来たらACKだけ返して無視する
					sendAck(wBuf.remaining());
				}
			}else {
				// Segments after the app's FIN are neither stored nor ACKed, but their ACK numbers
				// are still processed below.
				this.stats.afterFinCount++;
			}

			final int ackNumber = packet.acknowledgementNumber - this.seqBase;	// Integerのマイナスはラップ＆負数になる可。オフセットを算定後、チェックは必要
			// Flipping puts readBuf in read mode, so remaining is the count of bytes sent to the
			// app but not yet acknowledged.
			rBuf.flip();

			try {
				final int limit = rBuf.remaining();
				if ( ! this.finSentToApp) {
					// Valid ACKs run from 0 (nothing new) up to limit (everything sent); moving
					// the position marks the ACKed bytes for removal by compact.
					if (ackNumber < 0  ||  ackNumber > limit) {
						this.stats.invalidAckCount++;
						Log.i("TCP", String.format("invalid ack no. seqNo=%08X-%08X. but ack is %08X", this.seqBase, this.seqBase + limit, packet.acknowledgementNumber));
					} else {
						rBuf.position(ackNumber);
						this.seqBase += ackNumber;
					}
				} else {	// FIN sent to app
					// Once a FIN has gone out, it takes one sequence number after the buffered
					// bytes, so limit + 1 becomes a valid ACK.
					if (ackNumber < 0  ||  ackNumber > limit + 1) {	// invalid
						this.stats.invalidAckCount++;
						Log.i("TCP", String.format("invalid ack no. seqNo=%08X-%08X. but ack is %08X", this.seqBase, this.seqBase + limit + 1, packet.acknowledgementNumber));
					} else if (ackNumber == limit + 1) {	// FIN reception ACK
						this.finAckReceivedFromApp = true;
						// The FIN has no byte in readBuf, so one less is consumed; for example,
						// seqBase 1000, 200 pending bytes and ACK 1201 drop all 200 and leave
						// seqBase at 1200.
						rBuf.position(ackNumber - 1);
						this.seqBase += ackNumber - 1;

						// shutdown完成
						final boolean b = this.shutdownSent && this.finAckReceivedFromApp;
						// The session ends only when both directions are done: socket output has
						// been shut down and the app has ACKed our FIN.
						if(b){
							this.stats.closedCount++;
							try {
								if(c.channel != null) {
									c.channel.close();
								}
							} catch (final Exception e) {
							}
							return false;
						}
					} else {
						rBuf.position(ackNumber);
						this.seqBase += ackNumber;
					}
				}
			}finally {
				// compact runs on every path, including the early return, and drops the ACKed
				// bytes, putting readBuf back in write mode; after an invalid ACK the position is
				// 0, so nothing is dropped.
				rBuf.compact();
			}

			int retransNeeded = 0;	// 1: fast retransmit, 0: nop
			// lastReceivedAck is compared as an int, so its initial long value acts as 0x80000000.
			if((int) this.lastReceivedAck != packet.acknowledgementNumber) {	// 新規のACK番号だった
				this.lastReceivedAck = packet.acknowledgementNumber;
				this.sameAckCount = 0;
				this.lastActiveTime = 0;
			} else { // 同じACK番号だった
				// After the ACK handling above, seqBase usually equals the repeated ACK, so diff
				// is 0; a diff below rBuf.position() means unACKed bytes remain after that point.
				final int diff = (int) this.lastReceivedAck - this.seqBase;
				if(diff < 0) {
					Log.i("TCP", "retrans invalid ack");
					this.sameAckCount = 0;
					this.lastActiveTime = 0;
				}else if(diff < rBuf.position()) {// 再送必要
					this.sameAckCount++;
					// Only the third repeat triggers; later repeats push the count past 3 until
					// one of the reset branches clears it.
					if(this.sameAckCount == 3) {
						// fast retransmit
						retransNeeded = 1;
					}
				}else {
					this.sameAckCount = 0;
					this.lastActiveTime = 0;
				}
			}
			if(retransNeeded > 0) {
				this.stats.fastRetransmitCount++;
				sendPendingData();
			}

			// 読込バッファに空きがあり FIN 未送信なら、ソケットからの読み出しを有効にする
			if(rBuf.remaining() > 0  &&  ! this.finSentToApp) {
				if( ! c.readEventEnabled) {
					c.readEventEnabled = true;
					c.registerChannel();
				}
			}else {
				// Reads stop when readBuf is full of unACKed bytes or a FIN has been sent, so the
				// app's ACKs govern how fast data is pulled from the socket.
				if(c.readEventEnabled) {
					c.readEventEnabled = false;
					c.registerChannel();
				}
			}
			return true;

		} catch (final IOException e) {
			// An I/O failure closes the socket and sends RST so that the app aborts its side as
			// well.
			this.stats.ioErrorCount++;
			Log.i("TCP", "onTunInput() IO exception " + e);

			try {
				if(c.channel != null) {
					c.channel.close();
				}
			} catch (final Exception e1) {
			}
			this.sendRst();

			return false;
		}
	}

	// 未ACKの読込バッファ内容をすべて再送する (fast retransmit)
	/*package*/ void sendPendingData() {
		// Precondition: readBuf is in write mode, with every unACKed byte before position. They
		// are resent from seqBase in segments of at most 1360 bytes; for example, 3000 bytes go as
		// 1360, 1360 and 280.
		final ByteBuffer rBuf = this.readBuf;
		rBuf.flip();
		final int limit = rBuf.limit();
		int segDataOffset = 0;
		while(segDataOffset < limit) {
			final Packet reply = PacketPool.obtain();
			final int segDataSize = Math.min(limit - segDataOffset, 1360);
			rBuf.get(reply.buffer, 40, segDataSize);	// IP + TCP header 分の後ろへ
			sendData(this.seqBase + segDataOffset, this.writeBuf.remaining(), reply, segDataSize);
			segDataOffset += segDataSize;
		}
		if(this.finSentToApp) {
			// A FIN that was already sent goes out again, at the sequence number just after the
			// data.
			sendFin(this.writeBuf.remaining());
		}
		// clear followed by position(limit) returns readBuf to write mode without dropping
		// anything, since the bytes stay until the app ACKs them.
		rBuf.clear();
		rBuf.position(limit);
		this.lastActiveTime = System.currentTimeMillis();
	}

	/**
	 * 現在のシーケンス番号・ACK番号で ACK パケットを TUN へ送出する。
	 *
	 * @param dstWinSize
	 */
	private void sendAck(final int dstWinSize) {

		// sync値更新
		final int seqCurrent = this.seqBase + this.readBuf.position() + (this.finSentToApp ? 1 : 0);
		// Each FIN takes one sequence number, so seq counts ours once it is sent and ack counts
		// the app's once it is accepted; for example, writeSeqBase 5000, 30 buffered bytes and an
		// accepted FIN give ack 5031.
		final int ackCurrent = this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0);

		final Packet ackPacket = PacketPool.obtain();

		ackPacket.bufferLength = Packet.addIpTcpHeaderNative(ackPacket.buffer, this.remoteAddr, this.remotePort, this.localAddr, this.localPort, seqCurrent, ackCurrent, 16, dstWinSize, 0);	// ACK
		final TcpClient c = this.client;
		c.stats.sentPacketCount++;
		c.worker.outgoingPackets.addLast(ackPacket);
	}


	private void sendData(final int offset, final int dstWinSize, final Packet reply, final int dsize) {
		// offset is the sequence number of the first payload byte; the ACK number is built the
		// same way as in sendAck.
		reply.bufferLength = Packet.addIpTcpHeaderNative(reply.buffer, this.remoteAddr, this.remotePort, this.localAddr, this.localPort, offset, this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0), 24, dstWinSize, dsize);	// ACK|PSH
		final TcpClient c = this.client;
		c.stats.sentPacketCount++;
		c.worker.outgoingPackets.addLast(reply);
	}


	private void sendFin(final int dstWinSize) {
		// No FIN offset is added because this FIN itself occupies seqBase plus position;
		// onSockReadReady sets finSentToApp only after this call, and a resend from
		// sendPendingData reuses the same number.
		final int seqCurrent = this.seqBase + this.readBuf.position();	// lacks (this.finSentToApp ? 1 : 0)
		final int ackCurrent = this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0);

		final Packet reply = PacketPool.obtain();
		reply.bufferLength = Packet.addIpTcpHeaderNative(reply.buffer, this.remoteAddr, this.remotePort, this.localAddr, this.localPort, seqCurrent, ackCurrent, 17, dstWinSize, 0);	// FIN|ACK
		final TcpClient c = this.client;
		c.stats.sentPacketCount++;
		c.worker.outgoingPackets.addLast(reply);
	}


	public final void sendRst() {
		// sync値更新
		final int seqCurrent = this.seqBase + this.readBuf.position() + (this.finSentToApp ? 1 : 0);
		final int ackSeq = this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0);

		final Packet reply = PacketPool.obtain();
		// The reset carries window 0 and no payload, with seq and ack taken from the current state
		// in the same way as sendAck.
		reply.bufferLength = Packet.addIpTcpHeaderNative(reply.buffer, this.remoteAddr, this.remotePort, this.localAddr, this.localPort, seqCurrent, ackSeq, 20, 0, 0);	// RST|ACK
		final TcpClient c = this.client;
		c.stats.sentPacketCount++;
		c.worker.outgoingPackets.addLast(reply);
	}


	public final boolean onSockWriteReady() {	// ソケットへ書き込み可。書き込みバッファからソケットへ
		final ByteBuffer wBuf = this.writeBuf;
		final TcpClient  c    = this.client;

		try {

			if (wBuf.position() > 0) {
				wBuf.flip();
				final int write = c.channel.write(wBuf);
				final PackageNames names = c.packageNames;
				// Usage is logged under the client's first package name, or under null when none
				// is known.
				final String packageName = names != null ? (names.names.length > 0 ? names.names[0] : null) : null;
				if (write > 0) DataUsageService.bind(new TcpUsageLogger(c, packageName, write));
				wBuf.compact();
				// compact keeps any unwritten tail at the front, and writeSeqBase grows by the
				// count written, so it still names the sequence number of writeBuf[0].
				this.writeSeqBase += write;
				// The constructor's 10-minute timeout drops to 10 seconds once data has been
				// written; smaller values set by onSockReadReady are left alone.
				if(this.retransmitTimeout > 10 * 1000) {
					this.retransmitTimeout = 10 * 1000;
					c.worker.schedule(c, this.retransmitTimeout);
				}
				// A nonzero write frees window space, which a fresh ACK announces to the app.
				if(write > 0)sendAck(wBuf.remaining());
			}

			// Write interest stays on only while bytes remain, so the selector stops reporting a
			// writable socket once there is nothing to send.
			if(wBuf.position() > 0) {
				if ( ! c.writeEventEnabled) {
					c.writeEventEnabled = true;
					c.registerChannel();
				}
			}else {
				if(c.writeEventEnabled) {
					c.writeEventEnabled = false;
					c.registerChannel();
				}

				// close() / shutdown()
				if(this.finReceivedFromApp) {
					// Once every app byte before its FIN has been written, output is shut down. If
					// the app has also ACKed our FIN, the socket is closed instead and false ends
					// the session.
					this.shutdownSent = true;
					if(this.shutdownSent && this.finAckReceivedFromApp){
						this.stats.closedCount++;
						try {
							if(c.channel != null) {
								c.channel.close();
							}
						} catch (final Exception e) {
						}
						return false;
					}
					this.stats.shutdownOutputCount++;
					c.channel.socket().shutdownOutput();
				}
			}

			return true;

		} catch (final IOException e) {
			this.stats.ioErrorCount++;
			Log.i("TCP", "onSockWriteReady() IO exception " + e);

			try {
				if(c.channel != null) {
					c.channel.close();
				}
			} catch (final Exception e1) {
			}
			this.sendRst();

			return false;
		}
	}


	public final boolean onSockReadReady() {	// ソケットから読み出し可。ソケットから読込バッファ、TUNへ
		final ByteBuffer rBuf = this.readBuf;
		final TcpClient  c    = this.client;

		try {

			// posStore is the count of bytes already waiting for an ACK; new bytes land after it,
			// so their sequence numbers start at seqBase + posStore.
			final int posStore = rBuf.position();
			final int read = c.channel.read(rBuf);
			final PackageNames names = c.packageNames;
			final String packageName = names != null ? (names.names.length > 0 ? names.names[0] : null) : null;
			if (read > 0) DataUsageService.bind(new TcpUsageLogger(c, packageName, read));
			// Only -1, the end of the stream, takes the FIN path; a count of 0 reads again later.
			if(read > 0) {
				final int posAfterEnqueue = rBuf.position();
				rBuf.flip();

				// Reading from posStore sends only the new bytes; for example, seqBase 5000,
				// posStore 200 and 1500 bytes read give segments at 5200 (1360 bytes) and 6560
				// (140 bytes).
				rBuf.position(posStore);
				int segDataOffset = 0;
				int remaining = read;	// >0
				while(remaining > 0) {
					final Packet reply = PacketPool.obtain();
					final int dsize = Math.min(remaining, 1360);
					rBuf.get(reply.buffer, 40, dsize);	// IP + TCP header 分の後ろへ
					sendData(seqBase + posStore + segDataOffset, this.writeBuf.remaining(), reply, dsize);
					remaining     -= dsize;
					segDataOffset += dsize;
				}

				rBuf.clear();
				// Restoring write mode at the old end keeps every sent byte for retransmission
				// until onTunInput sees it ACKed.
				rBuf.position(posAfterEnqueue);
				this.retransmitTimeout = 50;	// again.
				c.worker.schedule(c, this.retransmitTimeout);
			} else if(read < 0) {
				// End of stream: send the FIN before setting the flag, because sendFin's sequence
				// number must not yet count the FIN.
				this.stats.eofCount++;
				sendFin(this.writeBuf.remaining());
				this.finSentToApp = true;
			}

			if(rBuf.remaining() > 0  &&  ! this.finSentToApp) {
				if( ! c.readEventEnabled) {
					c.readEventEnabled = true;
					c.registerChannel();
				}
			} else {
				if(c.readEventEnabled) {
					c.readEventEnabled = false;
					c.registerChannel();
				}
			}

			return true;

		} catch (final NotYetConnectedException e) {
			this.stats.ioErrorCount++;
			Log.i("TCP", "onSockReadReady() NotYetConnectedException " + e);

			try {
				if(c.channel != null) {
					c.channel.close();
				}
			} catch (final Exception e1) {
			}
			this.sendRst();

			return false;

		} catch (final IOException e) {
			this.stats.ioErrorCount++;
			Log.i("TCP", "onSockReadReady() IO exception " + e);

			try {
				if(c.channel != null) {
					c.channel.close();
				}
			} catch (final Exception e1) {
			}
			this.sendRst();

			return false;
		}
	}


	@Override
	public final String toString() {
		// Builds a multi-line debug dump of the endpoints, both buffers, their sequence bases and
		// the FIN flags; a null buffer is reported as null rather than read.
		String r;
		r =  "";
		r += String.format(
				"  src=%d.%d.%d.%d:%d dst=%d.%d.%d.%d:%d\n",
				this.localAddr[0] & 0xFF,
				this.localAddr[1] & 0xFF,
				this.localAddr[2] & 0xFF,
				this.localAddr[3] & 0xFF,
				this.localPort,
				this.remoteAddr[0] & 0xFF,
				this.remoteAddr[1] & 0xFF,
				this.remoteAddr[2] & 0xFF,
				this.remoteAddr[3] & 0xFF,
				this.remotePort
				);
		if(this.writeBuf != null) {
			r += String.format("sockWriteBuf pos=%d(=bytes not sent) limit=%d cap=%d\n",
					this.writeBuf.position(),
					this.writeBuf.limit(),
					this.writeBuf.capacity()
					);
			r += String.format(
					"ack: base=0x%08X(%d)(=sockWriteBuf[0]), cur=0x%08X(%d)(base+writeBufPos)\n",
					this.writeSeqBase,
					this.writeSeqBase,
					this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0),	// plus FIN if received
					this.writeSeqBase + this.writeBuf.position() + (this.finReceivedFromApp ? 1 : 0)
				);
		}else {
			r += "sockWriteBuf: null\n";
			r += String.format(
					"ack: base=0x%08X(%d)(=sockWriteBuf[0])\n",
					this.writeSeqBase,
					this.writeSeqBase
					);
		}
		r += String.format("isFinReceivedFromApp: " + this.finReceivedFromApp + "\n");
		r += "isShutdownSent: " + this.shutdownSent + "(=is SockClose or SockShutdown called)" + "\n";
		if(this.readBuf != null) {
			r += String.format("sockReadBuf pos=%d(=bytes not ACKed by app) limit=%d cap=%d\n",
					this.readBuf.position(),
					this.readBuf.limit(),
					this.readBuf.capacity()
					);
			r += String.format(
					"seq: base=0x%08X(%d)(=sockReadBuf[0]) cur=0x%08X(%d)(base+readBufPos)\n",
					this.seqBase,
					this.seqBase,
					this.seqBase + this.readBuf.position(),
					this.seqBase + this.readBuf.position()
					);
		}else {
			r += "sockReadBuf: null\n";
			r += String.format(
					"seq: base=0x%08X(%d)(=sockReadBuf[0])\n",
					this.seqBase,
					this.seqBase
					);
		}
		r += "isFinSentToApp: " + this.finSentToApp + "\n";
		r += "isFinAckReceivedFromApp: " + this.finAckReceivedFromApp + "\n";
		r += String.format(
				"lastReceivedAck: 0x%08X(%d), sameAckCount=%d\n",
				this.lastReceivedAck,
				this.lastReceivedAck,
				this.sameAckCount
				);
		return r;
	}
}
