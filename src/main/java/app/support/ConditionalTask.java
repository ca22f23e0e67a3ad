/*
 * Wraps a BackgroundJob as a Callable that runs prepare and then execute and returns true. If the
 * job's cancelled flag is already set, it returns false without running either.
 */
package app.support;

import java.io.IOException;
import java.util.concurrent.Callable;

final class ConditionalTask implements Callable
{
	private BackgroundJob task;
	
	
	ConditionalTask(final BackgroundJob task)
	{
		this.task = task;
	}
	

	@Override
	public final Object call() throws IOException 
	{
		// The flag is checked only once, so setting it after this point does not stop the job.
		if (!task.cancelled.get())
		{
			task.prepare();
			task.execute();
			return true;
		}
		else
		{
			return false;
		}
	}
}
