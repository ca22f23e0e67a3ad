package app.support;

import java.util.concurrent.CountDownLatch;

/**
 * Pairs a latch that opens after a single countDown with an agreed flag that starts false.
 */
final class LatchHolder {

  final CountDownLatch latch = new CountDownLatch(1);

  boolean agreed = false;

  private LatchHolder(LatchOwner owner) {
  }

  LatchHolder(LatchOwner owner, byte unused) {
    this(owner);
  }
}
