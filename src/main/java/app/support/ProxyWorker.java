/*
 * Runs the packet side of a VPN tunnel. run() is a selector loop that takes the packets the reader
 * left in pendingPackets and parses their IPv4 TCP or UDP headers. For each new flow it asks
 * Firewall for a verdict, creates TcpClient or UdpClient connections kept in a ConnectionTable,
 * and hands one batch of reply packets per pass to PacketWriter. The nested Scheduler keeps
 * per-connection deadlines in a priority queue, and its thread wakes the selector so the main loop
 * can expire them. DNS threads and network-type changes set blockingRuleChanged, which makes the
 * next pass re-decide every TCP connection. The main loop, the scheduler, TcpRelay and
 * PacketWriter share onWorkerExit: when one exits the rest are shut down, and awaitShutdown waits
 * for them.
 */
package app.support;

import android.content.ContentValues;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pixplicity.dinolib.app.NetworkStateChangeReceiver;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.cache.DnsCache;
import com.pixplicity.dinolib.cache.DnsLookupTask;
import com.pixplicity.dinolib.proxy.Packet;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import support.Firewall;

// Main loop of the VPN proxy: applies the blocking policy to captured packets
// and relays the connections through a selector.
public final class ProxyWorker implements Runnable {
    /**
     * Tag for the loop's own log lines; header parse errors are logged under "Packet" instead.
     */
    private static final String TAG = "ASYNC";

    /**
     * Written by the blocking-rule re-check loop before and after each step, with the connection's
     * first package name and a counter, so awaitShutdown can report how far that loop got if
     * threads hang.
     */
    public static String debugTrace;

    /**
     * Each worker thread appends its name here in its finally block; awaitShutdown prints the list
     * when the latch times out and then clears it. It is static, so it is shared by every
     * ProxyWorker instance.
     */
    public static List<String> finishedThreads = Collections.synchronizedList(new LinkedList<>());
    public static List<String> activeThreads = new LinkedList<>();

    /**
     * Progress marker that run() overwrites at each major step of a pass; awaitShutdown samples it
     * to show where the main loop is stuck. It is static and not synchronized, so readers may see
     * a slightly stale value.
     */
    public static int lineNumber = 0;

    /**
     * The thread executing run(); shutdown() interrupts it without a null check, so it must be
     * assigned before shutdown() can be called.
     */
    Thread thread;

    /**
     * Starts at four, one count per user of onWorkerExit: the main loop, the scheduler, TcpRelay
     * and PacketWriter. awaitShutdown waits for it to reach zero.
     */
    final CountDownLatch finishLatch = new CountDownLatch(4);
    /**
     * All live TCP and UDP connections, looked up by the flow of an incoming packet. The re-check
     * loops iterate its map directly so that they can remove entries through the iterator.
     */
    private final ConnectionTable connections = new ConnectionTable();
    final Scheduler scheduler = new Scheduler();
    /**
     * Diagnostic counters, incremented only from the main loop thread.
     */
    final ProxyStats stats = new ProxyStats();

    private final VpnService vpnService;
    /**
     * Raw descriptor of the VPN interface, shared by TcpRelay and PacketWriter.
     */
    private final FileDescriptor fileDescriptor;
    public final Selector selector;
    /**
     * Kept only so that shutdown() can close the interface descriptor.
     */
    private final ParcelFileDescriptor vpnDescriptor;
    /**
     * Volatile because DNS lookup threads set it through dnsListener while the main loop reads and
     * clears it. A change of network type between passes sets it too.
     */
    public volatile boolean blockingRuleChanged = false;
    /**
     * When set, the next pass removes every UdpClient whose closed flag is true; the flag is
     * cleared before that sweep.
     */
    volatile boolean udpResetPending = false;
    final TcpRelay tcpRelay;
    final PacketWriter packetWriter;
    /**
     * Filled by the reader side and drained completely at the start of each pass while the loop
     * holds its monitor; every access must synchronize on this list.
     */
    final ArrayList<Packet> pendingPackets = new ArrayList<>();
    /**
     * Holds the replies built during one pass; a fresh deque is made per pass, handed to
     * packetWriter.queue at the end, and reset to null between passes.
     */
    ArrayDeque<Packet> outgoingPackets = null;

    /**
     * Shared exit hook: each exiting thread counts the latch down, and the first exits also tear
     * down the others.
     */
    private final Task onWorkerExit = new Task() {
        @Override
        public void execute() {
            finishLatch.countDown();

            // If any of the 4 threads of this worker exit, the entire worker fails
            if (finishLatch.getCount() > 0) {
                // A count still above zero means other threads are running, so they are stopped.
                // Example: the first exit leaves 3 and calls shutdown(); the fourth exit leaves 0
                // and does nothing more. shutdown() can therefore run up to three times.
                shutdown();
                // Wakes the main loop if it is blocked in select() so it sees the interrupt
                // promptly.
                selector.wakeup();
            }
        }
    };

    /**
     * Given to DnsLookupTask threads for WAIT_DNS verdicts. Once a name resolves, the flag plus
     * wakeup makes the main loop re-decide pending and open TCP connections on its next pass.
     */
    private final DnsCache.LookupCallback dnsListener = new DnsCache.LookupCallback() {
        @Override
        public void onResolved(String host) {
            Log.i(TAG, "dns resolved. notify");
            blockingRuleChanged = true;
            selector.wakeup();
        }
    };

    /**
     * Opens the selector and builds the relay and writer around the same interface descriptor and
     * exit hook. No thread is started here, and the thread fields must be filled in before run()
     * or shutdown() depend on them.
     */
    public ProxyWorker(VpnService vpnService, ParcelFileDescriptor fileDescriptor) throws IOException {
        this.vpnService = vpnService;
        this.fileDescriptor = fileDescriptor.getFileDescriptor();
        this.vpnDescriptor = fileDescriptor;
        this.selector = Selector.open();

        this.tcpRelay = new TcpRelay(this.fileDescriptor, this, onWorkerExit);
        this.packetWriter = new PacketWriter(this.fileDescriptor, onWorkerExit);
    }

    @Override
    public void run() {
        // the prior NetworkType before a loop
        int priorNetworkType = 0;

        try {
            try {
                // Counts consecutive CancelledKeyException failures from select(); it is reset
                // after each successful select, and an eleventh failure in a row ends the loop.
                int tries = 0;
                while (true) {
                    try {
                        lineNumber = 118;
                        // Blocks until a registered channel is ready or until wakeup() is called
                        // by dnsListener, the scheduler or onWorkerExit; an interrupt from
                        // shutdown() also makes it return.
                        selector.select();
                        lineNumber = 120;
                    } catch (CancelledKeyException ex) {
                        lineNumber = 122;
                        // selector.select() sometimes throws this; cancel the invalid keys and retry
                        if (++tries <= 10) {
                            lineNumber = 128;
                            ArrayList<SelectionKey> cancelledKeyList = new ArrayList<>();
                            // Collects invalid keys first and cancels them afterwards, so the key
                            // set is not modified while it is being iterated.
                            for (SelectionKey key : selector.keys()) {
                                if (key != null) {
                                    //noinspection ConstantConditions
                                    if (key.isValid() == false) {
                                        cancelledKeyList.add(key);
                                    }
                                }
                            }
                            lineNumber = 138;
                            for (SelectionKey key : cancelledKeyList) {
                                key.cancel();
                            }
                            lineNumber = 147;
                            continue;
                        }
                        // After ten retries the exception is wrapped; the generic catch below logs
                        // it, and the finally block triggers onWorkerExit.
                        throw new RuntimeException(ex);
                    }
                    stats.selectLoops++;
                    tries = 0;

                    lineNumber = 153;
                    // shutdown() interrupts this thread, and this check is the loop's normal exit;
                    // the finally block still runs onWorkerExit.
                    if (Thread.currentThread().isInterrupted()) {
                        stats.interrupted++;
                        Log.i(TAG, "thread interrupted");
                        return;
                    }

                    lineNumber = 160;
                    // Read once per pass; the same value is passed to every Firewall.decide call
                    // in this pass.
                    int currentNetworkType = NetworkStateChangeReceiver.getCurrentNetworkType(vpnService.getApplicationContext());

                    if (priorNetworkType == 0) {
                        priorNetworkType = currentNetworkType;
                    } else if (priorNetworkType != currentNetworkType) {
                        blockingRuleChanged = true;
                        priorNetworkType = currentNetworkType;
                    }

                    // Make a new instance of outgoing packet queue
                    outgoingPackets = new ArrayDeque<>();

                    // Process the packets handed over by the reader thread
                    lineNumber = 183;
                    // The lock is held for the whole drain, so anything else synchronizing on
                    // pendingPackets, such as the code that adds packets, waits until this batch
                    // is processed.
                    synchronized (pendingPackets) {
                        if (pendingPackets.size() > 0) {
                            stats.batches++;
                        }
                        while (pendingPackets.size() > 0) {
                            // Taking from index 0 processes packets in arrival order; every
                            // ArrayList removal shifts the remaining elements.
                            Packet packet = pendingPackets.remove(0);
                            if (packet == null) {
                                continue;
                            }
                            if (packet == null || packet.buffer == null || packet.bufferLength <= 0) {
                                stats.emptyPackets++;
                                // Packets with no buffer or a non-positive length go straight back
                                // to the pool without being parsed.
                                PacketPool.recycle(packet);
                                continue;
                            }

                            Connection conn;
                            // Cleared by any header check that fails; an invalid packet is only
                            // counted and then recycled at the end of the loop body.
                            boolean validIpPacket = true;

                            // see how this packet is
                            packet.version = (packet.buffer[0] >> 4) & 0x0F;

                            // At least 20 bytes must be readable before any IPv4 header field
                            // below is read.
                            if (packet.version == 4 && availableLength(packet) < 20) {
                                validIpPacket = false;
                                Log.i("Packet", "data too short. cropped??");
                            } else if (packet.version == 4) {
                                // IHL is the low nibble of byte 0 in 32-bit words, so 0x45 gives
                                // version 4 and a 20-byte header. The protocol number is byte 9
                                // (6 TCP, 17 UDP).
                                packet.ipHeaderLength = (packet.buffer[0] & 0x0F) * 4; // Multiply by 32bit or 4 bytes
                                // Read big-endian from bytes 2 and 3; this file never uses it to
                                // validate the buffer length.
                                packet.ipTotalLength = ((packet.buffer[2] & 0xFF) << 8) | (packet.buffer[3] & 0xFF);
                                packet.protocol = packet.buffer[9] & 0xFF;
                                // copyOfRange makes new arrays, so the addresses stay valid after
                                // the packet is recycled and its buffer reused.
                                packet.sourceAddress = Arrays.copyOfRange(packet.buffer, 12, 16);
                                packet.destinationAddress = Arrays.copyOfRange(packet.buffer, 16, 20);

                                if (packet.protocol == 6 && availableLength(packet) < packet.ipHeaderLength + 20) {
                                    validIpPacket = false;
                                    Log.i("Packet", "data too short. cropped??");
                                } else if (packet.protocol == 6) { // TCP
                                    // The payload offset is IHL plus the data offset, e.g. IHL 20
                                    // plus data offset 5 words gives 40. The flags byte is at
                                    // offset 13 (0x01 FIN, 0x02 SYN, 0x04 RST). The
                                    // ipHeaderLength + 20 check above keeps offset 13 inside the
                                    // buffer.
                                    packet.sourcePort = ((packet.buffer[packet.ipHeaderLength] & 0xFF) << 8) + (packet.buffer[packet.ipHeaderLength + 1] & 0xFF);
                                    packet.destinationPort = ((packet.buffer[packet.ipHeaderLength + 2] & 0xFF) << 8) + (packet.buffer[packet.ipHeaderLength + 3] & 0xFF);
                                    // Assembled big-endian into a signed int, so sequence values
                                    // of 2^31 or more appear negative.
                                    packet.sequenceNumber = ((packet.buffer[packet.ipHeaderLength + 4] & 0xFF) << 24)
                                            | ((packet.buffer[packet.ipHeaderLength + 5] & 0xFF) << 16)
                                            | ((packet.buffer[packet.ipHeaderLength + 6] & 0xFF) << 8)
                                            | (packet.buffer[packet.ipHeaderLength + 7] & 0xFF);
                                    packet.acknowledgementNumber = ((packet.buffer[packet.ipHeaderLength + 8] & 0xFF) << 24)
                                            | ((packet.buffer[packet.ipHeaderLength + 9] & 0xFF) << 16)
                                            | ((packet.buffer[packet.ipHeaderLength + 10] & 0xFF) << 8)
                                            | (packet.buffer[packet.ipHeaderLength + 11] & 0xFF);
                                    packet.payloadOffset = packet.ipHeaderLength + ((packet.buffer[packet.ipHeaderLength + 12] >> 4) & 0xF) * 4;
                                    // Stored as the raw signed byte; only the low flag bits are
                                    // tested later, so the sign does not matter.
                                    packet.tcpFlags = packet.buffer[packet.ipHeaderLength + 13];
                                } else if (packet.protocol == 17 && availableLength(packet) < packet.ipHeaderLength + 8) {
                                    validIpPacket = false;
                                    Log.i("Packet", "data too short. cropped??");
                                } else if (packet.protocol == 17) { // UDP
                                    // The UDP length field counts header plus data, and the
                                    // payload offset is IHL + 8. The packet is rejected when the
                                    // UDP length does not fit:
                                    // with a 20-byte IP header and a UDP length of 108,
                                    // bufferLength must be at least 128.
                                    packet.sourcePort = ((packet.buffer[packet.ipHeaderLength] & 0xFF) << 8) + (packet.buffer[packet.ipHeaderLength + 1] & 0xFF);
                                    packet.destinationPort = ((packet.buffer[packet.ipHeaderLength + 2] & 0xFF) << 8) + (packet.buffer[packet.ipHeaderLength + 3] & 0xFF);
                                    // Read from the UDP header as header plus payload length and
                                    // checked against bufferLength just below.
                                    packet.udpLength = ((packet.buffer[packet.ipHeaderLength + 4] & 0xFF) << 8) + (packet.buffer[packet.ipHeaderLength + 5] & 0xFF);
                                    packet.payloadOffset = packet.ipHeaderLength + 8;

                                    // Validate packet size
                                    if (packet.bufferLength < packet.ipHeaderLength + packet.udpLength) {
                                        validIpPacket = false;
                                        Log.i("Packet", "data too short. cropped??");
                                    }
                                } else { // Not yet implemented
                                    validIpPacket = false;
                                    Log.i("Packet", "unknown Protocol no " + packet.protocol);
                                }
                            } else if (packet.version == 6) {
                                validIpPacket = false;
                                Log.i("Packet", "IPv6 not supported");
                            } else {
                                validIpPacket = false;
                                Log.i("Packet", "unknown IP version");
                            }

                            // Dispatch on the parsed protocol: TCP SYN packets may open
                            // connections, other TCP packets go to their connection or are
                            // answered with RST, and UDP goes to its connection or may open a new
                            // one.
                            if (!validIpPacket) {
                                stats.invalidPackets++;
                            } else if (packet.protocol == 6) { // TCP
                                stats.tcpPackets++;

                                // Only a SYN can create a TCP connection; a SYN for a flow that
                                // already has a connection is just counted, which absorbs
                                // retransmitted SYNs.
                                if ((packet.tcpFlags & 2) != 0) { // SYN flag
                                    // If this is a TCP connection request
                                    stats.synPackets++;

                                    conn = connections.find(packet);

                                    // If not found an existing connection
                                    if (conn == null) {
                                        // Maps the flow to the uid that owns the local socket;
                                        // without it no app can be identified, and the SYN is
                                        // dropped with no reply.
                                        NetTableEntry netInfo = NetTableEntry.findTcpEntry(packet.destinationAddress, packet.destinationPort, packet.sourcePort);

                                        if (netInfo == null) {
                                            stats.noNetInfo++;
                                            Log.i(TAG, "cannot find netInfo for SYN. ignore...");
                                        } else {
                                            packet.totalLength = netInfo.uid;

                                            // Without app info the SYN is also dropped silently,
                                            // so the app's next retransmitted SYN runs this whole
                                            // lookup again.
                                            AppInfo appInfo = AppInfo.lookup(vpnService.getApplicationContext(), netInfo.uid);
                                            if (appInfo == null) {
                                                Log.i(TAG, "cannot get package info. ignore...");
                                                stats.noAppInfo++;
                                            } else {
                                                // Only app info whose kind is 1 is registered with
                                                // AppRecord.
                                                if (appInfo.kind == 1) {
                                                    AppRecord.register(vpnService.getApplicationContext(), appInfo);
                                                }

                                                Firewall engine = Firewall.getInstance(vpnService.getApplicationContext());
                                                // The verdict depends on the current network type,
                                                // the destination address and port, and the app's
                                                // package names.
                                                Firewall.Verdict lastDecision = engine.decide(currentNetworkType, packet.destinationAddress, packet.destinationPort, appInfo.packageNames);
                                                switch (lastDecision) {

                                                    case SHOULD_ALLOW:
                                                        stats.decided++;
                                                        stats.allowed++;
                                                        // The connection is added to the table before pump()
                                                        // starts the upstream connect, so the cleanup below
                                                        // has a table entry to remove.
                                                        conn = new TcpClient(vpnService, ProxyWorker.this, selector, appInfo.packageNames, packet.destinationAddress, packet.destinationPort, packet.sourceAddress, packet.sourcePort, packet.sequenceNumber);
                                                        connections.add(conn);
                                                        boolean connectOk = conn.pump();

                                                        // Cleanup always follows the same order: remove from
                                                        // the table, cancel and detach any scheduler handler
                                                        // so expireDue never reaches a reset connection,
                                                        // then reset the connection.
                                                        if (!connectOk) {
                                                            stats.closedConns++;
                                                            connections.remove(conn);
                                                            ProtocolHandler listener = conn.getListener();
                                                            if (listener != null) {
                                                                scheduler.cancel(listener);
                                                                conn.setListener(null);
                                                            }
                                                            conn.reset();
                                                            break;
                                                        }

                                                        // The first argument of ConnectionEvent is 1 for an
                                                        // explicit allow, 2 for a deny and 0 for the no-rule
                                                        // allows; 6 is the TCP protocol number.
                                                        EventDispatcher.getInstance().post(new ConnectionEvent(1, 0, packet.destinationAddress, packet.destinationPort, 6, netInfo.uid, appInfo.allAppName, appInfo.appName, appInfo.packageNames, System.currentTimeMillis()));
                                                        break;
                                                    case SHOULD_DENY:
                                                        // A denied SYN gets no connection and no RST, so the
                                                        // app sees no answer; each retransmitted SYN is
                                                        // decided again.
                                                        stats.denied++;
                                                        EventDispatcher.getInstance().post(new ConnectionEvent(2, 0, packet.destinationAddress, packet.destinationPort, 6, netInfo.uid, appInfo.allAppName, appInfo.appName, appInfo.packageNames, System.currentTimeMillis()));
                                                        if (currentNetworkType == Firewall.NetworkType.MOBILE) {
                                                            // Record the denied connections
                                                            RecentApps.record(appInfo);
                                                        }
                                                        break;
                                                    case NO_RULE_NO_PENDING_ENTRY:
                                                        stats.decided++;
                                                        stats.pendingNew++;
                                                        // immediate allow and store log
                                                        conn = new TcpClient(vpnService, ProxyWorker.this, selector, appInfo.packageNames, packet.destinationAddress, packet.destinationPort, packet.sourceAddress, packet.sourcePort, packet.sequenceNumber);
                                                        connections.add(conn);
                                                        if (!conn.pump()) {
                                                            stats.closedConns++;
                                                            connections.remove(conn);
                                                            ProtocolHandler listener = conn.getListener();
                                                            if (listener != null) {
                                                                scheduler.cancel(listener);
                                                                conn.setListener(null);
                                                            }
                                                            conn.reset();
                                                            break;
                                                        }

                                                        boolean storeLog = true;
                                                        // Do not store the connection made by this program
                                                        if (appInfo.appName.equals(DinoApplication.getInstance().getAppName())) {
                                                            storeLog = false;
                                                        }
                                                        if (storeLog) {
                                                            // lastLogged maps appName to the time of its last
                                                            // stored log row. A second connection within
                                                            // windowMillis of that time stores nothing; with a
                                                            // 60000 ms window, a connection 30 s after the last
                                                            // one is skipped.
                                                            if (Firewall.lastLogged == null) {
                                                                Firewall.lastLogged = new HashMap<>();
                                                            }
                                                            // Log each app at most once per time window
                                                            if (Firewall.lastLogged.containsKey(appInfo.appName) && Firewall.lastLogged.get(appInfo.appName) + Firewall.windowMillis > System.currentTimeMillis()) {
                                                                storeLog = false;
                                                            } else {
                                                                Firewall.lastLogged.put(appInfo.appName, System.currentTimeMillis());
                                                            }
                                                        }

                                                        if (storeLog) {
                                                            // The first four bytes of getRemoteAddress() and
                                                            // getLocalAddress() are formatted as dotted IPv4
                                                            // addresses. getRemotePort() is stored as
                                                            // serverPort and getLocalPort() as localPort.
                                                            byte[] remoteAddress = conn.getRemoteAddress(), localAddress = conn.getLocalAddress();
                                                            int remotePort = conn.getRemotePort(), localPort = conn.getLocalPort();

                                                            // Masking each byte with 0xFF prints the values 0 to
                                                            // 255 instead of negative numbers.
                                                            String serverIp = String.format("%d.%d.%d.%d", remoteAddress[0] & 0xFF, remoteAddress[1] & 0xFF, remoteAddress[2] & 0xFF, remoteAddress[3] & 0xFF);
                                                            String localIp = String.format("%d.%d.%d.%d", localAddress[0] & 0xFF, localAddress[1] & 0xFF, localAddress[2] & 0xFF, localAddress[3] & 0xFF);

                                                            String serverHost = null;
                                                            DnsCache cache = DnsCache.getInstance();
                                                            // Only a long-lived cache entry with a non-empty
                                                            // value is used as the host name; otherwise
                                                            // serverHost stays null and a lookup is started
                                                            // after the insert.
                                                            ExpiringCache.Entry resolved = cache.lookup(serverIp);
                                                            if (resolved != null) {
                                                                if (resolved.kind == ExpiringCache.TimeoutType.LONG_LIVED && !TextUtils.isEmpty(resolved.value)) {
                                                                    serverHost = resolved.value;
                                                                }
                                                            }

                                                            ContentValues values = new ContentValues();
                                                            values.put("serverIp", serverIp);
                                                            values.put("serverPort", remotePort);
                                                            values.put("serverHost", serverHost);
                                                            values.put("localIp", localIp);
                                                            values.put("localPort", localPort);
                                                            values.put("protocol", 0); // 0: tcp
                                                            values.put("createdData", System.currentTimeMillis());
                                                            values.put("appName", appInfo.appName);
                                                            values.put("allAppName", appInfo.allAppName);
                                                            values.put("pkgName", appInfo.packageNames.names.length > 0 ? appInfo.packageNames.names[0] : null);
                                                            values.put("pkg2Name", appInfo.packageNames.names.length > 1 ? appInfo.packageNames.names[1] : null);
                                                            values.put("pkg3Name", appInfo.packageNames.names.length > 2 ? appInfo.packageNames.names[2] : null);
                                                            // Inserts one log row through the Firewall's content
                                                            // resolver and URI; the returned Uri identifies that
                                                            // row.
                                                            Uri uri = engine.resolver.insert(engine.uri, values);

                                                            // Update host name if no cached name exists in DnsCache
                                                            if (serverHost == null) {
                                                                // The row's last path segment is passed to
                                                                // engine.hostUpdater, and the lookup thread gets the
                                                                // callback that method returns.
                                                                String lastPathSegment = uri.getLastPathSegment();
                                                                Thread dnsLookup = new Thread(new DnsLookupTask(DnsCache.getInstance(), serverIp, engine.hostUpdater(lastPathSegment)));
                                                                dnsLookup.start();
                                                            }
                                                        }

                                                        if (currentNetworkType == Firewall.NetworkType.MOBILE) {
                                                            // Record the allowed connections
                                                            RecentApps.record(appInfo);
                                                        }

                                                        EventDispatcher.getInstance().post(new ConnectionEvent(0, 0, packet.destinationAddress, packet.destinationPort, 6, netInfo.uid, appInfo.allAppName, appInfo.appName, appInfo.packageNames, System.currentTimeMillis()));
                                                        break;
                                                    // Handled like an explicit allow, but it writes no
                                                    // log row and posts event type 0 instead of 1.
                                                    case NO_RULE_DUPLICATE_PENDING_ENTRY:
                                                        stats.decided++;
                                                        stats.duplicatePending++;
                                                        // duplicate pending entry is OK to proceed.
                                                        conn = new TcpClient(vpnService, ProxyWorker.this, selector, appInfo.packageNames, packet.destinationAddress, packet.destinationPort, packet.sourceAddress, packet.sourcePort, packet.sequenceNumber);
                                                        connections.add(conn);
                                                        if (!conn.pump()) {
                                                            stats.closedConns++;
                                                            connections.remove(conn);
                                                            ProtocolHandler listener = conn.getListener();
                                                            if (listener != null) {
                                                                scheduler.cancel(listener);
                                                                conn.setListener(null);
                                                            }
                                                            conn.reset();
                                                            break;
                                                        }
                                                        EventDispatcher.getInstance().post(new ConnectionEvent(0, 0, packet.destinationAddress, packet.destinationPort, 6, netInfo.uid, appInfo.allAppName, appInfo.appName, appInfo.packageNames, System.currentTimeMillis()));
                                                        break;
                                                    // No connection is kept for this SYN; only a later
                                                    // SYN for the same flow is decided again. The lookup
                                                    // runs on its own thread, and dnsListener sets
                                                    // blockingRuleChanged when it resolves. The address
                                                    // is the destination, header bytes 16..19.
                                                    case WAIT_DNS:
                                                        String s = String.format("%d.%d.%d.%d", packet.destinationAddress[0] & 0xFF, packet.destinationAddress[1] & 0xFF, packet.destinationAddress[2] & 0xFF, packet.destinationAddress[3] & 0xFF);
                                                        Thread dns = new Thread(new DnsLookupTask(DnsCache.getInstance(), s, dnsListener));
                                                        dns.start();
                                                        break;
                                                    // Any verdict not listed above drops the SYN with no
                                                    // connection and no reply.
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Existing connection
                                        stats.existing++;
                                    }
                                } else {
                                    // A packet without SYN can only continue an existing flow.
                                    conn = connections.find(packet);
                                    if (conn == null) {
                                        // No connection for this packet: answer with a RST
                                        stats.newTcp++;
                                        Packet reply = PacketPool.obtain();
                                        // The reply swaps source and destination and uses the
                                        // incoming acknowledgement number as its sequence number,
                                        // with only the RST flag (4) set; the returned header
                                        // length becomes the reply's length.
                                        reply.bufferLength = Packet.addIpTcpHeaderNative(reply.buffer, packet.destinationAddress, packet.destinationPort, packet.sourceAddress, packet.sourcePort, packet.acknowledgementNumber, 0, 4, 0, 0); // 4: RST flag
                                        // Queued rather than written now; the whole batch goes to
                                        // the writer thread at the end of the pass.
                                        outgoingPackets.addLast(reply);
                                        if ((packet.tcpFlags & 1) != 0) { // FIN flag
                                            stats.finPackets++;
                                        }
                                    } else {
                                        // A false return means the connection has closed, so it
                                        // gets the same removal, handler cancel and reset as a
                                        // failed pump().
                                        if (!conn.enqueue(packet)) {
                                            stats.closedConns++;
                                            connections.remove(conn);
                                            ProtocolHandler listener = conn.getListener();
                                            if (listener != null) {
                                                scheduler.cancel(listener);
                                                conn.setListener(null);
                                            }
                                            conn.reset();
                                        }
                                    }
                                }
                            } else if (packet.protocol == 17) { // UDP
                                stats.udpPackets++;

                                // find existing UDP connection request
                                conn = connections.find(packet);

                                // if found, do existing process
                                if (conn != null) {
                                    if (!conn.enqueue(packet)) {
                                        connections.remove(conn);
                                        ProtocolHandler listener = conn.getListener();
                                        if (listener != null) {
                                            scheduler.cancel(listener);
                                            conn.setListener(null);
                                        }
                                        conn.reset();
                                        stats.udpClosed++;
                                    }
                                } else {
                                    // find apps
                                    NetTableEntry netInfo = NetTableEntry.findUdpEntry(packet.destinationAddress, packet.destinationPort, packet.sourcePort);
                                    AppInfo appInfo = null;
                                    PackageNames packageNames;
                                    if (netInfo == null) {
                                        packageNames = PackageNames.fromCsv("unknown.netinfo.null");
                                    } else {
                                        appInfo = AppInfo.lookup(vpnService.getApplicationContext(), netInfo.uid);
                                        if (appInfo == null) {
                                            Log.i(TAG, "no Package info for UDP packet");
                                            packageNames = PackageNames.fromCsv("unknown.appinfo.null");
                                        } else {
                                            if (appInfo.kind == 1) {
                                                AppRecord.register(vpnService.getApplicationContext(), appInfo);
                                            }
                                            packageNames = appInfo.packageNames;
                                        }
                                    }

                                    Firewall engine = Firewall.getInstance(vpnService.getApplicationContext());

                                    if (appInfo != null) {
                                        "android".equals(appInfo.packageNames.names.length > 0 ? appInfo.packageNames.names[0] : null);
                                    }

                                    // See the decision for each connection
                                    Firewall.Verdict connectionDecision = appInfo == null ?
                                            Firewall.Verdict.SHOULD_ALLOW :
                                            engine.decide(currentNetworkType, packet.destinationAddress, packet.destinationPort, appInfo.packageNames);

                                    switch (connectionDecision) {
                                        case SHOULD_ALLOW:
                                            stats.udpAllowed++;
                                            // Built with the placeholder names when the owner was
                                            // not found.
                                            conn = new UdpClient(vpnService, ProxyWorker.this, selector, packageNames, packet.destinationAddress, packet.destinationPort, packet.sourceAddress, packet.sourcePort);
                                            connections.add(conn);
                                            if (!conn.pump()) {
                                                connections.remove(conn);
                                                ProtocolHandler listener = conn.getListener();
                                                if (listener != null) {
                                                    scheduler.cancel(listener);
                                                    conn.setListener(null);
                                                }
                                                conn.reset();
                                                stats.udpClosed++;
                                                break;
                                            }

                                            // hand the first packet to the new connection
                                            if (!conn.enqueue(packet)) {
                                                connections.remove(conn);
                                                ProtocolHandler listener = conn.getListener();
                                                if (listener != null) {
                                                    scheduler.cancel(listener);
                                                    conn.setListener(null);
                                                }
                                                conn.reset();
                                                stats.udpClosed++;
                                            }
                                            break;
                                        // Any verdict other than SHOULD_ALLOW drops the datagram
                                        // without a connection, so the flow's next datagram is
                                        // decided again.
                                        default:
                                            // Do nothing
                                            break;
                                    }
                                }
                            } else {
                                stats.otherProtocol++;
                                Log.i(TAG, "not even UDP. protocol=" + packet.protocol);
                            }
                            // Every packet that reaches the end of this body goes back to the
                            // pool, whatever its verdict.
                            PacketPool.recycle(packet);
                        }
                    }

                    lineNumber = 202;
                    // Cleared before the scan, so a DNS result that arrives during the scan sets
                    // it again and causes another re-check on a later pass.
                    if (blockingRuleChanged == true) {
                        blockingRuleChanged = false;
                        Log.i(TAG, "blocking rule changed. I'm awake");
                        Connection conn;
                        int connectionCount = 0;

                        Firewall engine = Firewall.getInstance(vpnService.getApplicationContext());

                        int index = 0;
                        // Removal goes through the iterator so that entries can be dropped while
                        // the map is being walked.
                        for (Iterator<Connection> iterator = connections.map.values().iterator(); iterator.hasNext(); ) {
                            conn = iterator.next();

                            // Only TCP connections are decided again; UDP flows keep their
                            // original verdict until they close.
                            if (conn.getProtocolNumber() != 6) {
                                // Do not consider the non-TCP connections
                                continue;
                            }
                            debugTrace = "before if for: " + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + " index = " + index;

                            // A connection whose upstream connect is still pending takes this
                            // branch; the branches differ in which verdicts close the connection.
                            if (conn.isConnectPending()) {
                                byte[] remoteAddress = conn.getRemoteAddress();
                                int remotePort = conn.getRemotePort();
                                // The connection's remote address and port stand in for the
                                // original packet's destination.
                                Firewall.Verdict lastDecision = engine.decide(currentNetworkType, remoteAddress, remotePort, conn.getPackageNames());
                                switch (lastDecision) {
                                    case WAIT_DNS:
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, WAIT_DNS beginning" + " index = " + index;
                                        // retrieve dns, which can take long time
                                        String s = String.format("%d.%d.%d.%d", remoteAddress[0] & 0xFF, remoteAddress[1] & 0xFF, remoteAddress[2] & 0xFF, remoteAddress[3] & 0xFF);
                                        Thread dnsLookup = new Thread(new DnsLookupTask(DnsCache.getInstance(), s, dnsListener));
                                        dnsLookup.start();

                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, WAIT_DNS end" + " index = " + index;
                                        // do not remove pending connection
                                        break;
                                    // A pending connection that is now allowed is pumped again to
                                    // continue its connect, and it counts toward the logged number
                                    // of unblocked connections.
                                    case SHOULD_ALLOW:
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, SHOULD_ALLOW beginning" + " index = " + index;
                                        if (conn.pump() == false) {
                                            Log.i(TAG, "allowConnection failed");
                                            // Connection closed. set state and remove it from connections
                                            iterator.remove();
                                            ProtocolHandler listener = conn.getListener();
                                            if (listener != null) {
                                                scheduler.cancel(listener);
                                                conn.setListener(null);
                                            }
                                            conn.reset();
                                            // continue skips index++ below, so the index labels
                                            // debugTrace entries rather than giving the position
                                            // in the map.
                                            continue;
                                        }
                                        connectionCount++;
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, SHOULD_ALLOW end" + " index = " + index;
                                        break;
                                    // For a pending connection, no rule and deny both abort it;
                                    // NO_RULE_DUPLICATE_PENDING_ENTRY and SHOULD_ALLOW are not
                                    // among these cases, so they leave it in place.
                                    case NO_RULE_NO_PENDING_ENTRY:
                                    case SHOULD_DENY:
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, SHOULD_DENY beginning" + " index = " + index;

                                        // The abort result is only logged; the connection is
                                        // removed and reset either way.
                                        if (!conn.abort()) {
                                            Log.i(TAG, "denyConnection failed");
                                        }
                                        iterator.remove();
                                        ProtocolHandler listener = conn.getListener();
                                        if (listener != null) {
                                            scheduler.cancel(listener);
                                            conn.setListener(null);
                                        }
                                        conn.reset();

                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending, SHOULD_DENY end" + " index = " + index;
                                        break;
                                }
                            } else {
                                debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending - false, beginning" + " index = " + index;
                                byte[] remoteAddress = conn.getRemoteAddress();
                                int remotePort = conn.getRemotePort();
                                Firewall.Verdict lastDecision = engine.decide(currentNetworkType, remoteAddress, remotePort, conn.getPackageNames());
                                switch (lastDecision) {
                                    case WAIT_DNS:
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending - false, WAIT_DNS beginning" + " index = " + index;
                                        // retrieve dns, which can take long time
                                        String s = String.format("%d.%d.%d.%d", remoteAddress[0] & 0xFF, remoteAddress[1] & 0xFF, remoteAddress[2] & 0xFF, remoteAddress[3] & 0xFF);
                                        Thread dnsLookup = new Thread(new DnsLookupTask(DnsCache.getInstance(), s, dnsListener));
                                        dnsLookup.start();

                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending - false, WAIT_DNS end" + " index = " + index;
                                        // do not remove pending connection
                                        break;
                                    case NO_RULE_DUPLICATE_PENDING_ENTRY:
                                    case NO_RULE_NO_PENDING_ENTRY:
                                    case SHOULD_DENY:
                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending - false, SHOULD_DENY beginning" + " index = " + index;

                                        if (!conn.abort()) {
                                            Log.i(TAG, "denyConnection failed");
                                        }
                                        iterator.remove();
                                        ProtocolHandler listener = conn.getListener();
                                        if (listener != null) {
                                            scheduler.cancel(listener);
                                            conn.setListener(null);
                                        }
                                        conn.reset();

                                        debugTrace = "" + (conn.getPackageNames().names.length > 0 ? conn.getPackageNames().names[0] : null) + ", isPending - false, SHOULD_DENY end" + " index = " + index;
                                        break;
                                }
                            }
                            index++;
                        }
                        Log.i(TAG, connectionCount + " connections unblocked");
                    }

                    lineNumber = 334;
                    // Process pending UDP reset
                    if (udpResetPending) {
                        udpResetPending = false;

                        for (Iterator<Connection> iterator = connections.map.values().iterator(); iterator.hasNext(); ) {
                            Connection connection = iterator.next();

                            if (connection.getProtocolNumber() != 17) {
                                continue;
                            }

                            // Entries with protocol number 17 are treated as UdpClient here so
                            // their closed field can be read.
                            UdpClient udpClient = (UdpClient) connection;
                            if (udpClient.closed) {
                                stats.udpClosed++;

                                iterator.remove();
                                ProtocolHandler listener = connection.getListener();
                                if (listener != null) {
                                    scheduler.cancel(listener);
                                    connection.setListener(null);
                                }
                                connection.reset();
                            }
                        }
                    }

                    lineNumber = 363;
                    // Handles the channels that select() reported ready in this pass.
                    Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                    while (selectedKeys.hasNext()) {
                        stats.selectedKeys++;
                        SelectionKey key = selectedKeys.next();
                        // The selector never clears its selected-key set by itself, so without
                        // this removal the same key would be processed again on the next pass.
                        selectedKeys.remove();

                        // Each registered key carries its Connection as the attachment, and that
                        // connection handles its own read, write or connect readiness.
                        Connection conn = (Connection) key.attachment();
                        try {
                            // A false return means the connection has finished, and it is torn
                            // down the same way as elsewhere in the loop.
                            if (conn.onSelectionKey(key) == false) {
                                // Connection closed. set state and remove it from connections
                                connections.remove(conn);
                                ProtocolHandler listener = conn.getListener();
                                if (listener != null) {
                                    scheduler.cancel(listener);
                                    conn.setListener(null);
                                }
                                conn.reset();
                                stats.closedConns++;
                            }
                        } catch (final CancelledKeyException ex) {
                            // ignore
                        } catch (Exception ex) {
                            // Any other exception ends the main loop through the outer catch, and
                            // therefore ends the whole worker.
                            throw new RuntimeException("TCP Client exception", ex);
                        }
                    }

                    lineNumber = 388;
                    // Timeouts are run on this thread, not on the scheduler thread, so onTimeout
                    // runs on the same thread as the other connection calls.
                    scheduler.expireDue();
                    lineNumber = 393;
                    // hand the outgoing packets over to the writer thread
                    synchronized (packetWriter.queue) {
                        packetWriter.queue.addLast(outgoingPackets);
                        packetWriter.queue.notify();
                    }
                    // The writer now owns the deque, and the next pass creates a new one.
                    outgoingPackets = null;
                    lineNumber = 397;
                }
            }
            catch (NotYetConnectedException ex) {
                Log.i(TAG, "NotYetConnectedException: " + ex.toString());
            }
            catch (IOException ex) {
                Log.i(TAG, "IOException: " + ex.toString());
            }
            catch (Exception e) {
                // notify exceptions!!
                DinoApplication.getInstance().log(new String[]{"Unhandled exception in ProxyManager"}, e);
            }
        } finally {
            Log.i(TAG, "ProxyWorker main thread finished");
            onWorkerExit.execute();
            finishedThreads.add("ProxyWorker");
        }
    }

    /**
     * Bounds every header check by both the declared length and the real array size. Example: a
     * bufferLength of 1500 with a 1024-byte array allows reads only up to 1024.
     */
    private static int availableLength(Packet packet) {
        return Math.min(packet.bufferLength, packet.buffer.length);
    }

    /**
     * Stops the other threads: it interrupts the main loop and the writer, stops the relay, closes
     * the writer's output and the VPN descriptor, and interrupts the scheduler. It can be called
     * again by later exits, so each step must tolerate a repeat call; an IOException from closing
     * the writer's output is ignored.
     */
    public final void shutdown() {
        // Stop thread
        thread.interrupt();
        tcpRelay.stop();
        packetWriter.interrupt();
        try {
            packetWriter.output.close();
        } catch (IOException e) {
        }

        try {
            DinoApplication.getInstance().log(new String[]{"Closing VPN file descriptor..."}, null);
            // Closing the interface descriptor also ends I/O that other threads are doing on the
            // shared file descriptor.
            vpnDescriptor.close();
            DinoApplication.getInstance().log(new String[]{"Closed VPN file descriptor"}, null);
        } catch (IOException e) {
            DinoApplication.getInstance().log(null, e);
        }

        // scheduler.thread must have been assigned, since it is dereferenced here without a check.
        scheduler.thread.interrupt();
    }

    /**
     * Waits up to two seconds for all four threads. On timeout it logs the finished thread names,
     * five samples of the progress marker and debugTrace; it then clears the stop request and the
     * finished list whether or not the wait succeeded.
     */
    public final void awaitShutdown() {
        try {
            boolean success = finishLatch.await(2, TimeUnit.SECONDS);
            if (success == false) {
                StringBuilder builder;

                builder = new StringBuilder();
                for (int i = 0; i < finishedThreads.size(); ++i) {
                    builder.append("(" + i + ") ").append(finishedThreads.get(i)).append("; ");
                }
                String s1 = "Successfully finished threads: " + builder.toString();

                builder = new StringBuilder();
                // Takes five samples 100 ms apart, about half a second in all; if every sample
                // shows the same value, the main loop is stuck at that step.
                for (int i = 0; i < 5; ++i) {
                    if (builder.length() > 0) {
                        builder.append("… ");
                    }
                    builder.append(lineNumber);
                    SystemClock.sleep(100);
                }
                String s2 = "Reached line number: " + builder.toString();

                String s3 = "Where am I in client processing loop?: " + debugTrace;

                DinoApplication.getInstance().log(new String[]{s1, s2, s3}, new RuntimeException("Some ProxyWorker threads did not complete"));
            }
        } catch (final InterruptedException e) {
            // no implication
        }

        // Runs even when some threads did not finish or the wait was interrupted.
        DinoVpnService.setStopRequested(false);
        Log.i(TAG, "all thread finished");

        finishedThreads.clear();
    }

    // ======================== # Scheduler #

    public final void schedule(TcpClient conn, long deadline) {
        long now = System.currentTimeMillis();
        ProtocolHandler handler = conn.getListener();
        if (handler != null) {
            scheduler.reschedule(handler, conn, now + deadline);
        } else {
            handler = new ProtocolHandler();
            handler.target = conn;
            handler.deadline = now + deadline;
            conn.setListener(handler);

            synchronized (scheduler.queue) {
                scheduler.queue.add(handler);
            }
            synchronized (scheduler.queue) {
                // Notifying wakes the scheduler thread so that it recomputes its wait for a
                // possibly earlier deadline.
                scheduler.queue.notify();
            }
        }
    }

    /**
     * Tracks connection deadlines. run() only waits and wakes the selector, and the main loop's
     * expireDue call is what fires the timeouts.
     */
    public final class Scheduler implements Runnable {
        /**
         * run() and expireDue treat peek() as the nearest deadline, so BY_DEADLINE must order the
         * earliest deadline first; every access synchronizes on this queue.
         */
        final PriorityQueue<ProtocolHandler> queue = new PriorityQueue<>(10, ProtocolHandler.BY_DEADLINE);
        /**
         * run() loops on this thread's interrupt status, so it must be set to the thread executing
         * run() before that thread starts.
         */
        Thread thread = null;

        /**
         * Removes the handler if it is queued, and notifies so a waiting run() recomputes its
         * timeout.
         */
        public void cancel(ProtocolHandler listener) {
            synchronized (queue) {
                queue.remove(listener);
            }

            synchronized (queue) {
                queue.notify();
            }
        }

        /**
         * The handler is removed and re-added because a PriorityQueue does not reorder an element
         * whose deadline changes while it is in the queue.
         */
        public synchronized void reschedule(ProtocolHandler curentListener, Connection conn, long deadline) {
            synchronized (queue) {
                queue.remove(curentListener);
                curentListener.target = conn;
                curentListener.deadline = deadline;
                queue.add(curentListener);
            }

            synchronized (queue) {
                queue.notify();
            }
        }

        /**
         * Polls every handler whose deadline has passed and calls onTimeout on its connection. A
         * polled handler is not put back here, so only a later schedule call queues it again. A
         * false return removes the connection from the table and resets it. The queue lock is held
         * throughout, and Java monitors are reentrant, so onTimeout can call schedule.
         */
        public final void expireDue() {
            long now = System.currentTimeMillis();
            synchronized (queue) {
                ProtocolHandler listener;
                for (listener = queue.peek(); (listener != null) && (listener.deadline <= now); listener = queue.peek()) {
                    listener = queue.poll();

                    // Runs on the main loop thread because only run() of ProxyWorker calls this
                    // method.
                    boolean stillAlive = listener.target.onTimeout();
                    if (stillAlive == false) {
                        connections.remove(listener.target);
                        queue.remove(listener.target);
                        listener.target.reset();
                    }
                }
            }
        }

        /**
         * Waits on the queue monitor: indefinitely while the queue is empty, until the nearest
         * deadline when one is queued, and in 100 ms steps once a deadline has passed. Example: a
         * deadline 250 ms away gives wait(250).
         */
        @Override
        public final void run() {
            try {
                while (!thread.isInterrupted()) {
                    try {
                        synchronized (queue) {
                            long now = System.currentTimeMillis();
                            ProtocolHandler nearest = queue.peek();
                            if (nearest == null) {
                                queue.wait();
                            } else {
                                // still has ttl
                                long ttl = nearest.deadline - now;
                                if (ttl <= 0) {
                                    // wake up main network I/O loop
                                    selector.wakeup();
                                    // A due handler stays queued until the main loop runs
                                    // expireDue, so the selector is woken again every 100 ms until
                                    // that happens.
                                    queue.wait(100);
                                } else {
                                    queue.wait(ttl);
                                }
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        Log.i(TAG, "scheduler interrupted. stop");
                        return;
                    }
                }
            }
            catch (Exception e) {
                // notify exceptions!!
                DinoApplication.getInstance().log(new String[]{"Unhandled exception in ProxyManager scheduler"}, e);
            }
            finally {
                // Counts the shared latch down and, if the main loop is still running, shuts the
                // worker down.
                onWorkerExit.execute();
                finishedThreads.add("ProxyWorker scheduler");
                Log.i(TAG, "ProxyWorker scheduler finished");
            }
        }
    }

}
