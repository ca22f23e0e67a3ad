package com.pixplicity.dinolib.proxy;

public class Packet {

    /**
     * Fixed capacity of 2000 bytes; the field is final, so only its contents change, never the
     * array itself.
     */
    public final byte[] buffer = new byte[2000];
    public int bufferLength = 0;

    public byte[] destinationAddress = null;
    public int destinationPort;

    public byte[] sourceAddress = null;
    public int payloadOffset;

    public int sequenceNumber;
    public int acknowledgementNumber;

    public byte tcpFlags;

    public int sourcePort;

    public int ipHeaderLength;
    public int ipTotalLength;
    public int protocol;

    public int udpLength;

    public int version;

    public int totalLength;

    /**
     * Writes a 20-byte IPv4 header and a 20-byte TCP header, both with their checksums, in front
     * of the payload that is already at output[40].
     *
     * @return the packet's length, 40 plus the payload
     */
    public static int addIpTcpHeaderNative(byte[] output, byte[] sourceIp, int sourcePort,
                                           byte[] destinationIp, int destinationPort, int sequenceNumber,
                                           int acknowledgementNumber, int flags, int window, int payloadLength) {
        int length = 40 + payloadLength;
        output[0] = 0x45;
        output[1] = 0;
        putShort(output, 2, length);
        putShort(output, 4, 0);
        putShort(output, 6, 0x4000); // don't fragment
        output[8] = 64;
        output[9] = 6;
        putShort(output, 10, 0);
        System.arraycopy(sourceIp, 0, output, 12, 4);
        System.arraycopy(destinationIp, 0, output, 16, 4);
        putShort(output, 10, calcCheckSum(0, output, 0, 20));

        putShort(output, 20, sourcePort);
        putShort(output, 22, destinationPort);
        putShort(output, 24, sequenceNumber >>> 16);
        putShort(output, 26, sequenceNumber);
        putShort(output, 28, acknowledgementNumber >>> 16);
        putShort(output, 30, acknowledgementNumber);
        output[32] = 0x50; // 5 words, no options
        output[33] = (byte) flags;
        putShort(output, 34, Math.min(window, 0xFFFF));
        putShort(output, 36, 0);
        putShort(output, 38, 0);
        // the pseudo-header: both addresses, the protocol and the TCP length
        int pseudoHeader = 6 + length - 20;
        for (int i = 12; i < 20; i += 2) {
            pseudoHeader += ((output[i] & 0xFF) << 8) | (output[i + 1] & 0xFF);
        }
        putShort(output, 36, calcCheckSum(pseudoHeader, output, 20, length - 20));
        return length;
    }

    /**
     * The Internet checksum: the one's complement of the one's complement sum of the 16-bit words
     * of buffer[offset, offset + length), started from initialSum.
     */
    public static short calcCheckSum(int initialSum, byte[] buffer, int offset, int length) {
        long sum = initialSum & 0xFFFFFFFFL;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += ((buffer[offset + i] & 0xFF) << 8) | (buffer[offset + i + 1] & 0xFF);
        }
        if ((length & 1) != 0) {
            sum += (buffer[offset + length - 1] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }
}
