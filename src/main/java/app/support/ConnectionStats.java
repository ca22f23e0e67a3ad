/*
 * Mutable counters for one flow. Every field starts at 0, and flow code increments them directly.
 * They are plain ints with no locking. toString hands the whole set to ProxyStats for its text
 * form.
 */
package app.support;

/**
 * Counters of one relayed flow.
 */
public final class ConnectionStats {

    public int aborts;
    public int afterFinCount;
    public int closedCount;
    public int connectAttempts;
    public int connectCount;
    public int connectErrors;
    public int connectPending;
    public int connects;
    public int dataPacketCount;
    public int eofCount;
    public int fastRetransmitCount;
    public int headerOnlyCount;
    public int invalidAckCount;
    public int invalidSeqCount;
    public int ioErrorCount;
    public int packetsSent;
    public int readEvents;
    public int rstReceivedCount;
    public int sentPacketCount;
    public int shutdownOutputCount;
    public int tunInputCount;
    public int validSeqCount;
    public int writeEvents;

    @Override
    public String toString() {
        return ProxyStats.describe(this);
    }
}
