package com.pixplicity.dinolib.proxy;

public class Packet {

    static {
        // The native methods below resolve against this library, which is loaded once when Packet
        // is initialized.
        System.loadLibrary("packet");
    }

    /**
     * Fixed capacity of 2000 bytes; the field is final, so only its contents change, never the
     * array itself.
     */
    public final byte[] buffer = new byte[2000];
    public int bufferLength = 0;

    public byte[] sourceAddress = null;
    public int sourcePort;

    public byte[] destinationAddress = null;
    public int destinationPort;

    public int sequenceNumber;
    public int acknowledgementNumber;

    public byte protocol;

    public int windowSize;

    public int ipHeaderLength;
    public int tcpHeaderLength;
    public int payloadLength;

    public int tcpFlags;

    public int checksum;

    public int totalLength;

    public static native int addIpTcpHeaderNative(byte[] output, byte[] sourceIp, int sourcePort,
                                                  byte[] destinationIp, int destinationPort, int sequenceNumber,
                                                  int acknowledgementNumber, int flags, int payloadLength, int totalLength);


    public static native short calcCheckSum(int len, byte[] buffer, int pos, int off);
}
