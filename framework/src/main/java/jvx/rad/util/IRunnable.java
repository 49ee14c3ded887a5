package jvx.rad.util;

/**
 * The <code>IRunnable</code> is a task that may throw any exception.
 */
public interface IRunnable
{
	/**
	 * Runs the task.
	 * 
	 * @throws Throwable if the task fails
	 */
	public void run() throws Throwable;
	
}	// IRunnable
