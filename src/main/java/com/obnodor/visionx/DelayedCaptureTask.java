package com.obnodor.visionx;

import javax.swing.SwingUtilities;

/**
 * Updates the recorder visibility delayed.
 */
class DelayedCaptureTask implements Runnable
{
	/**
	 * The listener of the record button.
	 */
	final HideAndCaptureListener listener; 
	
	/**
	 * Creates the task.
	 * 
	 * @param pListener the listener to observe.
	 */
	DelayedCaptureTask(HideAndCaptureListener pListener)
	{
		listener = pListener;
	}
	
	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// The 50 ms pause lets the close button disappear from screen before visibility
			// changes.
			Thread.sleep(50);
			//Update the recorder visibility on the event dispatch thread.
			SwingUtilities.invokeAndWait(new RecorderVisibilityTask(this));
		}
		
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
