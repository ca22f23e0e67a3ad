package app.support;

/**
 * Decides, one TunPacket at a time, whether it passes.
 */
public interface PacketFilter {
    boolean accept(TunPacket packet);
}
