/*
 * Builds an uppercase ID from a 10-byte stamp and a user identity. The stamp holds seconds since
 * the epoch (4 bytes), the millisecond remainder (2), a process-wide counter (2) and the process
 * id (2), each big-endian. The first 12 hex digits of the user bytes are appended. toString
 * returns the string fixed at construction.
 */
package app.support;

import android.os.Process;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class TimeBasedUuid {
  private final String uuid;
  private static final AtomicLong counter = new AtomicLong(0);

  public TimeBasedUuid(UserIdentity userId) {
   

    byte[] buffer = new byte[10];

    long currentTime = new Date().getTime();
    // Casting time to int keeps only the low 32 bits of the seconds count.
    long time = currentTime/1000;

    // A new ByteBuffer starts big-endian, so index 0 is the high byte. The order call after the
    // put does not change bytes already written.
    buffer[0] = ByteBuffer.allocate(4).
        putInt((int)time).order(ByteOrder.BIG_ENDIAN).
        array()[0];
    buffer[1] = ByteBuffer.allocate(4).
        putInt((int)time).order(ByteOrder.BIG_ENDIAN).
        array()[1];
    buffer[2] = ByteBuffer.allocate(4).
        putInt((int)time).order(ByteOrder.BIG_ENDIAN).
        array()[2];
    buffer[3] = ByteBuffer.allocate(4).
        putInt((int)time).order(ByteOrder.BIG_ENDIAN).
        array()[3];

    long milliseconds = currentTime % 1000;

    buffer[4] = ByteBuffer.allocate(2).
        putShort((short)milliseconds).order(ByteOrder.BIG_ENDIAN).
        array()[0];
    buffer[5] = ByteBuffer.allocate(2).
        putShort((short)milliseconds).order(ByteOrder.BIG_ENDIAN).
        array()[1];

    // Only the low 16 bits of the counter go into the stamp.
    long value = counter.incrementAndGet();

    buffer[6] = ByteBuffer.allocate(2).
        putShort((short)value).order(ByteOrder.BIG_ENDIAN).
        array()[0];
    buffer[7] = ByteBuffer.allocate(2).
        putShort((short)value).order(ByteOrder.BIG_ENDIAN).
        array()[1];


    long pid = Integer.valueOf(Process.myPid()).shortValue();

    buffer[8] = ByteBuffer.allocate(2).
        putShort((short)pid).order(ByteOrder.BIG_ENDIAN).
        array()[0];
    buffer[9] = ByteBuffer.allocate(2).
        putShort((short)pid).order(ByteOrder.BIG_ENDIAN).
        array()[1];

    String userIdHex = HexUtil.toHex(userId.getBytes());
    String stampHex = HexUtil.toHex(buffer);
        // The 20 stamp hex digits split 12-4-4: seconds plus milliseconds, then counter, then pid.
        // A user id shorter than 6 bytes makes substring throw.
        uuid = String.format(Locale.US, "%s-%s-%s-%s",
            stampHex.substring(0, 12),
            stampHex.substring(12, 16),
            stampHex.subSequence(16, 20),
            userIdHex.substring(0, 12)).toUpperCase(Locale.US);
  }

   @Override
   public final String toString() {
    return uuid;
  }
}
