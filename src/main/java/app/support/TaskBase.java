package app.support;

import android.os.Process;

/**
 * Task execution class. Derived classes shall not override {@link #run()},
 * but rather {@link #execute()}.
 */
public abstract class TaskBase implements Runnable {
  
  @Override
  public final void run() {
    // Lowers the calling thread to background priority before every execute.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    execute();
  }
  
  public abstract void execute();
}
