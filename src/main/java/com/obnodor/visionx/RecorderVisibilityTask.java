package com.obnodor.visionx;

/**
 * Updates the visibility of the recorder.
 */
class RecorderVisibilityTask implements Runnable
{
	/** 
	 * The delayed task.
	 */
	final DelayedCaptureTask task;
	
	/**
	 * Creates the task.
	 * 
	 * @param pTask the delayed task to observe.
	 */
	RecorderVisibilityTask(DelayedCaptureTask pTask)
	{
		task = pTask;
	}
	
	/** {@inheritDoc} */
	public void run()
	{
		// Runs on the event dispatch thread via invokeAndWait.
		task.listener.recorder.updateVisibility(false);
	}
}
