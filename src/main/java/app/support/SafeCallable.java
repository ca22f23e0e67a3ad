/*
 * Wraps a Callable so that any Exception it throws is logged through the crash reporting logger
 * and returned as null instead of propagating.
 */
package app.support;

import java.util.concurrent.Callable;

final class SafeCallable implements Callable {

	private Callable delegate;
    SafeCallable(BackgroundJob job, Callable callable)
    {
        delegate = callable;
    }

       
        @Override
        public final Object call()
        {
            try
            {
                return delegate.call();
            }
            catch(Exception exception)
            {
            	CrashReporting.getInstance().getLogger().error("Crashlytics", "Failed to execute task.", exception);
                // Callers cannot tell a failed call from one that really returned null; Errors are
                // not caught.
                return null;
            }
        }
}
