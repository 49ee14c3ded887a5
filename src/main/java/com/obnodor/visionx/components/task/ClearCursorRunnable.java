package com.obnodor.visionx.components.task;

/**
 * The <code>ClearCursorRunnable</code> sets the original cursor back.
 */
class ClearCursorRunnable implements Runnable
{
	/** the task worker */
	final TaskWorker worker;
	
	/**
	 * Creates the instance.
	 * 
	 * @param worker the task worker
	 */
	ClearCursorRunnable(TaskWorker worker)
	{
		this.worker = worker;
	}
	
	/** {@inheritDoc} **/
	@Override
	public void run()
	{
		// Passing null to setCursor restores the default cursor of the launcher.
		worker.application.getLauncher().setCursor(null);
	}	
	
}	// ClearCursorRunnable
