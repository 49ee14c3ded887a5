/*
 * Rebuilds the button panel later on the Swing thread when settings change from the progress
 * thread.
 */
package com.obnodor.visionx.components.task;

class ButtonPanelUpdater implements Runnable
{
	final TaskWorker worker;
	
	ButtonPanelUpdater(TaskWorker pWorker)
	{
		worker = pWorker;
	}
	
	public void run()
	{
	    worker.updateButtonPanel();
	}
}
