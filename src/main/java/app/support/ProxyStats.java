/*
 * Holds the worker's counters as public int fields and prints them by reflection, so a new public
 * counter shows up in toString without further code.
 */
package app.support;

import java.lang.reflect.Field;

/**
 * Counters of the proxy worker.
 */
public final class ProxyStats {

    public int allowed;
    public int batches;
    public int closedConns;
    public int decided;
    public int denied;
    public int duplicatePending;
    public int emptyPackets;
    public int existing;
    public int finPackets;
    public int interrupted;
    public int invalidPackets;
    public int newTcp;
    public int noAppInfo;
    public int noNetInfo;
    public int otherProtocol;
    public int pendingNew;
    public int selectLoops;
    public int selectedKeys;
    public int synPackets;
    public int tcpPackets;
    public int udpAllowed;
    public int udpClosed;
    public int udpPackets;
    public int wakeups;

    @Override
    public String toString() {
        return describe(this);
    }

    /**
     * One "name: value" line per public counter.
     */
    static String describe(Object counters) {
        StringBuilder text = new StringBuilder();
        // getFields returns only public fields, inherited ones included, in no set order, so the
        // lines may come in any order.
        for (Field field : counters.getClass().getFields()) {
            try {
                // Each line is the field's name, ": " and its current value, for example "denied:
                // 3".
                text.append(field.getName()).append(": ").append(field.getInt(counters)).append('\n');
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
        return text.toString();
    }
}
