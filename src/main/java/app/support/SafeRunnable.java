/*
 * Wraps a Runnable so that an Exception thrown by it is logged through the crash reporting logger
 * rather than escaping run.
 */
package app.support;

final class SafeRunnable implements Runnable {
	private Runnable task;

	SafeRunnable(BackgroundJob job, Runnable task) 
	{
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			task.run();
		} catch (final Exception exception) {
			CrashReporting.getInstance().getLogger().error("Crashlytics",
					"Failed to execute task.", exception);
		}
	}
}
