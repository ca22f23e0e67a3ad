/*
 * Creates threads with the default factory, wraps each task in a RunnableAction, and names each
 * thread by formatting the shared counter's next value into nameFormat.
 */
package app.support;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Works like {@link Executors#defaultThreadFactory()} but allows passing a custom thread name.
 */
public final class NamedThreadFactory implements ThreadFactory {

  private String nameFormat;

  private AtomicLong threadCounter;

  public NamedThreadFactory(String nameFormat, AtomicLong threadCounter) {
    this.nameFormat = nameFormat;
    this.threadCounter = threadCounter;
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread t = Executors.defaultThreadFactory().newThread(new RunnableAction(this, r));
    // With format "pool-%d" and the counter at 4, this thread is named pool-4 and the next one
    // pool-5.
    t.setName(String.format(Locale.US, nameFormat, threadCounter.getAndIncrement()));
    return t;
  }
}
