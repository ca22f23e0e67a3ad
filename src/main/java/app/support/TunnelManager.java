/*
 * Process-wide singleton that owns at most one ProxyWorker. Every public method synchronizes on
 * the instance, so starting, stopping and status checks never interleave. start shuts down and
 * waits for any previous worker before building a new one and launching its threads.
 */
package app.support;

import android.os.ParcelFileDescriptor;

import com.pixplicity.dinolib.app.DinoVpnService;

import java.io.IOException;

public final class TunnelManager {

  private static final TunnelManager INSTANCE = new TunnelManager();

  public ProxyWorker worker = null;

  public static synchronized TunnelManager getInstance() {
    return INSTANCE;
  }

  public synchronized boolean start(DinoVpnService service,
                                    ParcelFileDescriptor vpnInterface) {
    if (worker != null) {
      worker.shutdown();
      worker.awaitShutdown();
    }
    // Clearing the field before construction means a failed constructor leaves no worker behind,
    // and start returns false.
    worker = null;
    try {
      worker = new ProxyWorker(service, vpnInterface);
    } catch (IOException e) {
      return false;
    }
    // Four activities are started: the worker's own thread, its scheduler thread, the TCP relay
    // thread and the packet writer.
    ProxyWorker started = worker;
    started.thread = new Thread(started);
    started.thread.start();
    ProxyWorker.Scheduler scheduler = started.scheduler;
    scheduler.thread = new Thread(scheduler);
    scheduler.thread.start();
    started.tcpRelay.thread.start();
    started.packetWriter.start();
    return true;
  }

  public synchronized void stop() {
    if (worker != null) {
      worker.shutdown();
      worker.awaitShutdown();
    }
    worker = null;
  }

  /**
   * A worker whose finishLatch has reached zero is dropped here, so a worker that finished on its
   * own reads as not running.
   */
  public synchronized boolean isRunning() {
    if (worker != null) {
      // a worker whose latch has counted down has already finished
      if (worker.finishLatch.getCount() == 0L) {
        worker = null;
      }
    }
    return worker != null;
  }

  /**
   * This does nothing without a worker; otherwise it flags a UDP reset and wakes the selector so
   * the flag is seen.
   */
  public synchronized void wakeUp() {
    if (worker == null) {
      return;
    }
    worker.stats.wakeups++;
    worker.udpResetPending = true;
    worker.selector.wakeup();
  }

  @Override
  public synchronized String toString() {
    if (worker != null) {
      return worker.stats.toString();
    } else {
      return "(no worker)";
    }
  }
}
