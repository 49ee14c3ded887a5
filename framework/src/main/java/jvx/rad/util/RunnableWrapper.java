/*
 * Adapts a task that may throw any throwable to a plain Runnable: runtime exceptions and errors
 * pass through unchanged, anything else is wrapped in a RuntimeException, and a null task does
 * nothing.
 */
package jvx.rad.util;

import java.io.Serializable;

/**
 * The <code>RunnableWrapper</code> runs an {@link IRunnable} as {@link Runnable}. A checked
 * throwable of the task is wrapped in a {@link RuntimeException}.
 */
public class RunnableWrapper implements Runnable, Serializable
{
	/** The wrapped task. */
	private IRunnable runnable;
	
	/**
	 * Creates a new <code>RunnableWrapper</code>.
	 * 
	 * @param pRunnable the task
	 */
	public RunnableWrapper(IRunnable pRunnable)
	{
		runnable = pRunnable;
	}
	
	/**
	 * Runs the wrapped task.
	 */
	public void run()
	{
		if (runnable != null)
		{
			try
			{
				runnable.run();
			}
			catch (RuntimeException | Error e)
			{
				throw e;
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
	}
	
}	// RunnableWrapper
