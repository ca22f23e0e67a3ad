package app.support;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The installation's random id for one run of crash reporting; its bytes end each report name.
 */
final class UserIdentity {
    private final UUID id = UUID.randomUUID();

    byte[] getBytes() {
        return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
    }
}
