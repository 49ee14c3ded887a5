package com.obnodor.visionx.components.task;

import com.obnodor.util.log.LoggerFactory;

import javax.swing.SwingUtilities;

/**
 * The <code>ElapsedTimeTicker</code> is a runnable for updating the elapsed time label.
 */
class ElapsedTimeTicker implements Runnable
{
	/** the task worker */
	final TaskWorker worker;
	
	/**
	 * Creates the instance.
	 * 
	 * @param worker the task worker
	 */
	ElapsedTimeTicker(TaskWorker worker)
	{
		this.worker = worker;
	}
	
	/** {@inheritDoc} */
	@Override
	public void run()
	{
		try
		{
			int iCycle = 0;			
			
			// The loop ends when another thread replaces this one as progressThread, the frame is
			// disposed, or the worker finishes; checks happen once per second.
			while (worker.progressThread == Thread.currentThread() && !worker.frame.isDisposed() && !worker.finished)
			{
				iCycle++;

				final int fCycle = iCycle;

				// Label updates are posted to the event dispatch thread; the cycle count is copied
				// so each update shows its own second.
				SwingUtilities.invokeLater(new ElapsedTimeLabelUpdater(this, fCycle));
				Thread.sleep(1000);
			}
		}
		catch (InterruptedException ex)
		{
			// ignore thread interruption
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(TaskWorker.class).error(e);
		}
	}
	
}	// ElapsedTimeTicker
