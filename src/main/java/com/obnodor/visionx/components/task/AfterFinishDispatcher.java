/*
 * Fires afterFinished with no arguments, queued behind the close runnable after all tasks succeed.
 */
package com.obnodor.visionx.components.task;

class AfterFinishDispatcher implements Runnable
{
	final TaskWorker worker;
	
	AfterFinishDispatcher(TaskWorker pWorker)
	{
		worker = pWorker;
	}
	
	public void run()
	{
        worker.afterFinishedHandler.dispatchEvent(new Object[0]);
	}
}
