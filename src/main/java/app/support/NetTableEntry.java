/*
 * Finds one connection in the kernel's /proc/self/net tables by remote address, remote port and
 * local port. Each finder reads the IPv6 and IPv4 variants of its table in turn. Every line goes
 * to a parser that splits it into whitespace-separated fields and decodes the hex addresses, hex
 * ports and decimal uid, returning null for lines it cannot read. Static preference flags remember
 * which variant gave the last match, and the next search starts there. Addresses are kept as 4
 * bytes, so in the IPv6 tables only the last 32 bits of each address are compared.
 */
package app.support;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class represents a line of the Linux net tables, read from files
 * like /proc/self/net/tcp or /proc/self/net/tcp6
 * <ul><li><i>remoteAddress</i> is the destination IPv4 address (4 bytes)</li>
 * <li><i>remotePort</i> is the destination port</li>
 * <li><i>localAddress</i> is the local IPv4 address (4 bytes)</li>
 * <li><i>localPort</i> is the local port</li>
 * <li><i>state</i> is the connection state</li>
 * <li><i>uid</i> is the {@code uid} of the application which owns that
 * connection</li></ul>
 *
 * <p>Instances of this class are obtained via static methods
 * {@link #findTcpEntry (byte[], int, int)} and
 * {@link #findUdpEntry (byte[], int, int)}.
 * <ul><li>{@link #findTcpEntry (byte[], int, int)} looks into the net table for a TCP
 * entry containing <i>remoteAddress</i>, <i>remotePort</i> and <i>localPort</i></li>
 * <li>{@link #findUdpEntry (byte[], int, int)} looks into the net table for an UDP
 * entry containing <i>remoteAddress</i>, <i>remotePort</i> and <i>localPort</i></li></ul></p>
 */
public final class NetTableEntry {
    public final byte[] remoteAddress;
    public final int remotePort;
    public final byte[] localAddress;
    public final int localPort;
    public final int state;
    public final int uid;

    /**
     * Shared across calls: the variant that produced the last match is read first next time. If
     * that file cannot be opened or has no match, the other variant is tried in the same call.
     */
    private static boolean preferTcp6 = true;
    private static boolean preferUdp6 = true;

    private NetTableEntry(byte[] remoteAddress,
                    int remotePort,
                    byte[] localAddress,
                    int localPort,
                    int state,
                    int uid) {

        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.state = state;
        this.uid = uid;
    }

    /**
     * Return the entry in state 2 matching the specified <i>remoteAddress</i>,
     * <i>remotePort</i> and <i>localPort</i>.
     *
     * @param remoteAddress the remote address
     * @param remotePort the remote port
     * @param localPort the local port
     * @return the entry found or {@code null}
     */
    public static NetTableEntry findTcpEntry(byte[] remoteAddress,
                                             int remotePort,
                                             int localPort) {

        // At most two passes, first the preferred file and then the other; an IOException abandons
        // only the current pass.
        for (int i = 0; i < 2; ++i) {
            ProcFileReader reader = null;
            try {
                boolean tcp6 = ((i == 0) ? preferTcp6 : (preferTcp6 == false));
                if (tcp6) {
                    reader = new ProcFileReader("/proc/self/net/tcp6");
                } else {
                    reader = new ProcFileReader("/proc/self/net/tcp");
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    NetTableEntry entry = tcp6 ? parseTcp6Line(line) : parseTcpLine(line);
                    // Only rows whose state field is 2 count. The header line and malformed rows
                    // come back from the parser as null and are skipped.
                    if (
                            entry != null
                            && entry.state == 2
                            && entry.remotePort == remotePort
                            && entry.localPort == localPort
                            && Arrays.equals(entry.remoteAddress, remoteAddress)
                    ) {
                        // A match found in the second pass flips the preference: no match in tcp6
                        // but one in tcp sets preferTcp6 to false.
                        preferTcp6 = tcp6;
                        return entry;
                    }
                }

            } catch (IOException e) {
                // ignore
            } finally {
                // The spare slot holds one buffer; if one is already parked there, this reader's
                // buffer is not kept.
                if (reader != null) {
                    // Hand the reader's buffer back for reuse
                    synchronized (ProcFileReader.bufferLock) {
                        if (ProcFileReader.spareBuffer == null) {
                            ProcFileReader.spareBuffer = reader.buffer;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return the entry matching the specified <i>remoteAddress</i>,
     * <i>remotePort</i> and <i>localPort</i>.
     *
     * @param remoteAddress the remote address
     * @param remotePort the remote port
     * @param localPort the local port
     * @return the entry found or {@code null}
     */
    public static NetTableEntry findUdpEntry(byte[] remoteAddress,
                                             int remotePort,
                                             int localPort) {

        // Same two-pass search as findTcpEntry over the udp tables, but with no state condition:
        // any row with the three matching values is returned.
        for (int i = 0; i < 2; ++i) {
            ProcFileReader reader = null;
            try {
                boolean udp6 = ((i == 0) ? preferUdp6 : (preferUdp6 == false));
                if (udp6) {
                    reader = new ProcFileReader("/proc/self/net/udp6");
                } else {
                    reader = new ProcFileReader("/proc/self/net/udp");
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    NetTableEntry entry = udp6 ? parseUdp6Line(line) : parseUdpLine(line);
                    if (
                            entry != null
                                    && entry.remotePort == remotePort
                                    && entry.localPort == localPort
                                    && Arrays.equals(entry.remoteAddress, remoteAddress)
                            ) {
                        preferUdp6 = udp6;
                        return entry;
                    }
                }
            } catch (IOException e) {
                // ignore
            } finally {
                if (reader != null) {
                    // Hand the reader's buffer back for reuse
                    synchronized (ProcFileReader.bufferLock) {
                        if (ProcFileReader.spareBuffer == null) {
                            ProcFileReader.spareBuffer = reader.buffer;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * In the IPv6 tables each address is 32 hex digits, then a colon and a 4-digit port. Skipping
     * 24 digits reads only the last 8, and the port starts 33 characters in (32 digits plus the
     * colon). Fields by index are 1 local address, 2 remote address, 3 state and 7 uid; any parse
     * error returns null.
     */
    private static NetTableEntry parseTcp6Line (String line) {
        int[] begins = new int[8];
        final int count = splitFields(line, begins);
        // Fewer than eight fields means there is no uid column, so the line is rejected before any
        // offset is used.
        if (count < 8) {
            return null;
        }
        try {
            final byte[] localAddress = parseHexAddress(line, begins[1] + 24);
            final int localPort = parseHex(line, 4, begins[1] + 33);
            final byte[] remoteAddress = parseHexAddress(line, begins[2] + 24);
            final int remotePort = parseHex(line, 4, begins[2] + 33);
            final int state = parseHex(line, 2, begins[3]);
            final int uid = parseDecimal(line, begins[7]);
            return new NetTableEntry(remoteAddress, remotePort, localAddress, localPort, state, uid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * In the IPv4 tables an address is 8 hex digits, so the port begins 9 characters into the
     * field, just after the colon.
     */
    private static NetTableEntry parseTcpLine (String line) {
        int[] begins = new int[8];
        final int count = splitFields(line, begins);
        if (count < 8) {
            return null;
        }
        try {
            final byte[] localAddress = parseHexAddress(line, begins[1]);
            final int localPort = parseHex(line, 4, begins[1] + 9);
            final byte[] remoteAddress = parseHexAddress(line, begins[2]);
            final int remotePort = parseHex(line, 4, begins[2] + 9);
            final int state = parseHex(line, 2, begins[3]);
            final int uid = parseDecimal(line, begins[7]);
            return new NetTableEntry(remoteAddress, remotePort, localAddress, localPort, state, uid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same field layout and offsets as parseTcp6Line.
     */
    private static NetTableEntry parseUdp6Line (String line) {
        int[] begins = new int[8];
        final int count = splitFields(line, begins);
        if (count < 8) {
            return null;
        }
        try {
            final byte[] localAddress = parseHexAddress(line, begins[1] + 24);
            final int localPort = parseHex(line, 4, begins[1] + 33);
            final byte[] remoteAddress = parseHexAddress(line, begins[2] + 24);
            final int remotePort = parseHex(line, 4, begins[2] + 33);
            final int state = parseHex(line, 2, begins[3]);
            final int uid = parseDecimal(line, begins[7]);
            return new NetTableEntry(remoteAddress, remotePort, localAddress, localPort, state, uid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same field layout and offsets as parseTcpLine.
     */
    private static NetTableEntry parseUdpLine (String line) {
        int[] begins = new int[8];
        final int count = splitFields(line, begins);
        if (count < 8) {
            return null;
        }
        try {
            final byte[] localAddress = parseHexAddress(line, begins[1]);
            final int localPort = parseHex(line, 4, begins[1] + 9);
            final byte[] remoteAddress = parseHexAddress(line, begins[2]);
            final int remotePort = parseHex(line, 4, begins[2] + 9);
            final int state = parseHex(line, 2, begins[3]);
            final int uid = parseDecimal(line, begins[7]);
            return new NetTableEntry(remoteAddress, remotePort, localAddress, localPort, state, uid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads decimal digits from begin until the first non-digit, so "10057 0" gives 10057. A digit
     * run reaching the end of the string throws, and the calling parser turns that into null.
     */
    private static int parseDecimal(final String s, final int begin) {
        char c;
        int begin2 = begin;
        int result = 0;
        while ((c = s.charAt(begin2++)) >= '0' && c <= '9') {
            result *= 10;
            result += (c - '0');
        }
        return result;
    }

    /**
     * Decodes 8 hex digits as one int and stores its lowest byte first: "0A0B0C0D" gives the bytes
     * 0x0D, 0x0C, 0x0B, 0x0A. Values above 7FFFFFFF become negative ints, but the shifts still
     * pull out the right bytes.
     */
    private static byte[] parseHexAddress(final String s, final int begin) {
        byte[] result = new byte[4];
        int src = parseHex(s, 8, begin);
        result[3] = (byte) (src >> 24);
        result[2] = (byte) (src >> 16);
        result[1] = (byte) (src >> 8);
        result[0] = (byte) src;

        return result;
    }

    /**
     * Reads exactly length hex digits of either case from begin, shifting four bits per digit:
     * "1F90" gives 8080. A non-hex character throws NumberFormatException, and a string too short
     * for the range makes getChars throw; the parsers catch both.
     */
    private static int parseHex(final String s,
                                int length,
                                int begin) {

        final char[] buf = new char[length];
        s.getChars(begin, begin + length, buf, 0);
        int result = 0;
        int i;
        char c;
        for (i = 0; i < length; ++i) {
            result <<= 4;
            c = buf[i];
            if (c >= '0' && c <= '9') {
                result += (c - '0');
            } else if (c >= 'a' && c <= 'f') {
                result += (c - 'a' + 10);
            } else if (c >= 'A' && c <= 'F') {
                result += (c - 'A' + 10);
            } else {
                throw new NumberFormatException(c + " is invalid");
            }
        }
        return result;
    }

    /**
     * Records the start index of each run of characters other than spaces and tabs, filling begins
     * from the front. For "  0: 0100", begins gets 2 and 5 and the count is 2.
     */
    private static int splitFields(final String s, int[] begins) {
        final int len = s.length();
        boolean inSplit = false;
        int splitCount = 0;

        final char[] buf = new char[len];
        s.getChars(0, len, buf, 0);
        for (int i = 0; i < len; i++) {
            char c = buf[i];
            if (inSplit == false) {
                if (c != ' ' && c != '\t') {
                    begins[splitCount++] = i;
                    // Stops once begins is full, so the count never exceeds its length and later
                    // fields are not scanned.
                    if (splitCount >= begins.length) {
                        break;
                    }
                    inSplit = true;
                }
            } else {
                if (c == ' ' || c == '\t') {
                    inSplit = false;
                }
            }
        }
        return splitCount;
    }

}
