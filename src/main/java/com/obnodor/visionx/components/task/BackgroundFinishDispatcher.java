/*
 * Fires afterBackgroundFinished with no arguments, queued only after success when the worker was
 * hidden to background.
 */
package com.obnodor.visionx.components.task;

class BackgroundFinishDispatcher implements Runnable
{
	final TaskWorker worker;
	
	BackgroundFinishDispatcher(TaskWorker pWorker)
	{
		worker = pWorker;
	}
	
	public void run()
	{
        worker.backgroundFinishedHandler.dispatchEvent(new Object[0]);
	}
}
