/*
 * A Callable that flushes its BackgroundJob only when getPending() is empty; it returns null and
 * lets any IOException reach the caller.
 */
package app.support;

import java.io.IOException;
import java.util.concurrent.Callable;

final class DirectoryFlushTask implements Callable {
    private BackgroundJob source;

    DirectoryFlushTask(BackgroundJob job) {
        this.source = job;
    }

    public final Object call() throws IOException {
        String[] pending = this.source.getPending();
        boolean hasPending = pending.length > 0;
        if (!hasPending) {
            this.source.flush();
        }

        return null;
    }
}
