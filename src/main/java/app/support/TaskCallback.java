/*
 * Single-method callback invoked with no arguments when a task has finished.
 */
package app.support;

public interface TaskCallback 
{
	void onDone();
}
