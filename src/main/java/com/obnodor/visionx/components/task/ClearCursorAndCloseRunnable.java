package com.obnodor.visionx.components.task;

/**
 * The <code>ClearCursorAndCloseRunnable</code> sets the original cursor back and closes
 * the worker if it was canceled.
 */
class ClearCursorAndCloseRunnable implements Runnable
{
	/** the task worker */
	final TaskWorker worker;
	
	/**
	 * Creates the instance.
	 * 
	 * @param worker the task worker
	 */
	ClearCursorAndCloseRunnable(TaskWorker worker)
	{
		this.worker = worker;
	}
	
	/** {@inheritDoc} **/
	@Override
	public void run()
	{
		worker.application.getLauncher().setCursor(null);
		// The worker is closed only when it was canceled; a normal finish just resets the cursor.
		if (worker.canceled)
		{
			worker.close();
		}
	}	
	
}	// ClearCursorAndCloseRunnable
