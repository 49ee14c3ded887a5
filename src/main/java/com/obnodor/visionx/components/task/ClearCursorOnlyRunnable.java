package com.obnodor.visionx.components.task;

/**
 * The <code>ClearCursorOnlyRunnable</code> sets the original cursor back.
 */
class ClearCursorOnlyRunnable implements Runnable
{
	/** the task worker */
	final TaskWorker worker;
	
	/**
	 * Creates the instance.
	 * 
	 * @param worker the task worker
	 */
	ClearCursorOnlyRunnable(TaskWorker worker)
	{
		this.worker = worker;
	}
	
	/** {@inheritDoc} **/
	@Override
	public void run()
	{
		// Passing null to setCursor resets the launcher cursor; the worker is never closed here.
		worker.application.getLauncher().setCursor(null);
	}	
}	// ClearCursorOnlyRunnable
