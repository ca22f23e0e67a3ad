/*
 * Base for tests that run the VPN engine against a TunDevice and act as the apps on the tunnel's
 * far end. installApp registers packages and rules, startVpn brings up the usage service and then
 * the VPN, and stopVpn tears both down after each test and resets the device. Tests build IPv4 TCP
 * or UDP packets with tcp and udp, write them with send, and read replies with receive or
 * receiveTcp. Segment checks each reply's length, both checksums and both addresses before
 * exposing its fields.
 */
package app.support;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pixplicity.dinolib.app.PackageInstallReceiver;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import device.ShadowProcFileReader;
import device.ShadowTunnelVpnService;
import device.ShadowVpnBuilder;
import device.TunDevice;
import support.Firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the VPN on the TunDevice and plays the apps on the tunnel's other end: it writes their
 * IPv4 packets and reads what the engine sends back, checking every checksum.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowTunnelVpnService.class, ShadowProcFileReader.class})
public abstract class TunnelTestBase {

    static final byte[] APP_IP = {10, 0, 8, 1};
    static final byte[] SERVER_IP = {127, 0, 0, 1};
    // TCP flag bits as they appear in byte 33 of a packet; tests combine them, e.g. PSH | ACK is
    // 24.
    static final int SYN = 2, RST = 4, PSH = 8, ACK = 16;

    // Set before each test; the controllers stay null unless startVpn ran, which stopVpn relies
    // on.
    Application app;
    ServiceController<DataUsageService> usage;
    ServiceController<DinoVpnService> vpn;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopVpn() throws Exception {
        if (vpn != null) {
            // The stop request's command-2 intent is taken from the started services and passed to
            // onStartCommand by hand, since nothing else delivers it here.
            DinoVpnService.stopVpn(app);
            vpn.get().onStartCommand(startedService(2), 0, 2);
            // The service is destroyed only after the tunnel reports it stopped, so the engine is
            // not torn down mid-shutdown.
            await(() -> !DinoVpnService.isStartPending() && !TunnelManager.getInstance().isRunning());
            vpn.destroy();
        }
        if (usage != null) {
            usage.destroy();
        }
        // Reset last so the next test starts with no appEnd left over.
        TunDevice.reset();
    }

    /**
     * Installs an app with its own uid, optionally with a rule (Firewall.RuleType).
     */
    void installApp(String packageName, int uid, Integer ruleType) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // The package manager knows the package before the install broadcast is handled, so the
        // receiver can look it up.
        shadowOf(app.getPackageManager()).installPackage(info);
        new PackageInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        if (ruleType != null) {
            // The rule applies to this one package in APP scope; a null ruleType installs the app
            // without one.
            Firewall.getInstance(app).setRule(Firewall.Scope.APP, packageName, PackageNames.of(new String[]{packageName}), ruleType);
        }
    }

    /**
     * Starts the usage service and the VPN as the app does, and waits until both run.
     */
    void startVpn() throws Exception {
        usage = Robolectric.buildService(DataUsageService.class).create();
        // The VPN is started only after the usage service has finished refreshing.
        await(() -> !usage.get().refreshing);
        // Permission must already be granted, so the start request returns PREPARED instead of
        // asking the user.
        assertEquals(DinoVpnService.StartResult.PREPARED, DinoVpnService.requestPermissionAndStart(app, true));
        vpn = Robolectric.buildService(DinoVpnService.class, startedService(1)).create().startCommand(0, 1);
        // Returns once the device has an app end to write to and the tunnel is running.
        await(() -> TunDevice.appEnd != null && TunnelManager.getInstance().isRunning());
    }

    /**
     * The command the app last sent to the VPN service, which the host would deliver to it.
     */
    Intent startedService(int command) {
        Intent intent;
        do {
            // Drains the started-service queue, skipping intents for other components and for
            // other commands, and keeps the first one for this service with the wanted cmd extra.
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(DinoVpnService.class.getName())
                || intent.getIntExtra("cmd", 0) != command);
        return intent;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(Condition condition) throws Exception {
        // Polls every 20 ms for up to five seconds; on timeout fail throws and ends the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    void send(byte[] packet) throws Exception {
        TunDevice.appEnd.write(ByteBuffer.wrap(packet));
    }

    /**
     * The next packet from the engine, or null after the timeout.
     */
    Segment receive(int timeoutMillis) throws Exception {
        byte[] buffer = new byte[2000];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        // The timeout covers this one receive, and running out returns null instead of failing.
        TunDevice.appEnd.socket().setSoTimeout(timeoutMillis);
        try {
            TunDevice.appEnd.socket().receive(datagram);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Only the received bytes are kept, so Segment sees the packet's true length.
        return new Segment(Arrays.copyOf(buffer, datagram.getLength()));
    }

    /**
     * The first packet from the engine that has all the given TCP flags and a payload of at least
     * the given length.
     */
    Segment receiveTcp(int flags, int minPayload) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Polls in 500 ms slices for up to five seconds. It drops UDP packets, and TCP
            // segments that lack any requested flag or carry too short a payload.
            Segment segment = receive(500);
            if (segment != null && segment.protocol == 6 && (segment.flags & flags) == flags && segment.payload.length >= minPayload) {
                return segment;
            }
        }
        fail("no TCP segment with flags " + flags);
        // Unreachable after fail, which throws; the method still needs a return.
        return null;
    }

    static byte[] tcp(int appPort, int serverPort, int seq, int ack, int flags, byte[] payload) {
        // A TCP packet is the 20-byte IP header, a 20-byte TCP header and the payload; a 3-byte
        // payload gives 43 bytes.
        byte[] p = ipHeader(40 + payload.length, 6);
        put16(p, 20, appPort);
        put16(p, 22, serverPort);
        // The 32-bit sequence and acknowledgement numbers are written as high and low 16-bit
        // halves; >>> keeps the high half correct for negative ints.
        put16(p, 24, seq >>> 16);
        put16(p, 26, seq);
        put16(p, 28, ack >>> 16);
        put16(p, 30, ack);
        // A data offset of 5 words gives a 20-byte header with no options.
        p[32] = 0x50;
        p[33] = (byte) flags;
        put16(p, 34, 65535);
        System.arraycopy(payload, 0, p, 40, payload.length);
        // The checksum is computed last, over pseudo-header, header and payload, while its own
        // field is still zero.
        put16(p, 36, checksum(pseudoHeader(p), p, 20, p.length - 20));
        return p;
    }

    static byte[] udp(int appPort, int serverPort, byte[] payload) {
        byte[] p = ipHeader(28 + payload.length, 17);
        put16(p, 20, appPort);
        put16(p, 22, serverPort);
        // The UDP length covers its 8-byte header plus payload, e.g. 8 + 3 = 11.
        put16(p, 24, 8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        put16(p, 26, checksum(pseudoHeader(p), p, 20, p.length - 20));
        return p;
    }

    private static byte[] ipHeader(int length, int protocol) {
        byte[] p = new byte[length];
        // Version 4 with a header of 5 words; TTL is 64, and the addresses always run from APP_IP
        // to SERVER_IP.
        p[0] = 0x45;
        put16(p, 2, length);
        p[8] = 64;
        p[9] = (byte) protocol;
        System.arraycopy(APP_IP, 0, p, 12, 4);
        System.arraycopy(SERVER_IP, 0, p, 16, 4);
        // Header checksum over the first 20 bytes, computed while its own field is zero.
        put16(p, 10, checksum(0, p, 0, 20));
        return p;
    }

    private static void put16(byte[] p, int offset, int value) {
        p[offset] = (byte) (value >> 8);
        p[offset + 1] = (byte) value;
    }

    private static int get16(byte[] p, int offset) {
        return ((p[offset] & 0xFF) << 8) | (p[offset + 1] & 0xFF);
    }

    private static long pseudoHeader(byte[] p) {
        // Sums the four 16-bit words of the source and destination addresses, the protocol and the
        // transport length. The length is taken as p.length - 20, which assumes a 20-byte IP
        // header.
        return get16(p, 12) + get16(p, 14) + get16(p, 16) + get16(p, 18) + (p[9] & 0xFF) + p.length - 20;
    }

    private static int checksum(long sum, byte[] p, int offset, int length) {
        for (int i = 0; i < length; i += 2) {
            // An odd last byte is treated as the high byte of a word padded with zero.
            sum += i + 1 < length ? get16(p, offset + i) : (p[offset + i] & 0xFF) << 8;
        }
        // Folds carries back into the low 16 bits; e.g. a sum of 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF, whose complement is 0.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        // When the stored checksum is right, the covered bytes sum to 0xFFFF, so this returns 0,
        // which is what Segment asserts.
        return (int) (~sum & 0xFFFF);
    }

    /**
     * A packet from the engine to an app.
     */
    static final class Segment {
        /**
         * Ports are named by role; on packets from the engine the server port comes first.
         */
        final int protocol, appPort, serverPort, seq, ack, flags;
        final byte[] payload;

        Segment(byte[] p) {
            assertEquals("packet length", get16(p, 2), p.length);
            assertEquals("IP checksum", 0, checksum(0, p, 0, 20));
            assertEquals("checksum of " + p[9], 0, checksum(pseudoHeader(p), p, 20, p.length - 20));
            // Replies must run from SERVER_IP to APP_IP, the reverse of packets built by tcp and
            // udp.
            assertEquals(Arrays.toString(SERVER_IP), Arrays.toString(Arrays.copyOfRange(p, 12, 16)));
            assertEquals(Arrays.toString(APP_IP), Arrays.toString(Arrays.copyOfRange(p, 16, 20)));
            protocol = p[9];
            serverPort = get16(p, 20);
            appPort = get16(p, 22);
            // For TCP the payload starts at 20 plus the data-offset nibble times four, so 0x50
            // gives 40. Otherwise it starts after the fixed 28 bytes of an IP and UDP header.
            int headerEnd = protocol == 6 ? 20 + ((p[32] >> 4) & 0xF) * 4 : 28;
            seq = protocol == 6 ? (get16(p, 24) << 16) | get16(p, 26) : 0;
            ack = protocol == 6 ? (get16(p, 28) << 16) | get16(p, 30) : 0;
            flags = protocol == 6 ? p[33] & 0xFF : 0;
            payload = Arrays.copyOfRange(p, headerEnd, p.length);
        }
    }
}
