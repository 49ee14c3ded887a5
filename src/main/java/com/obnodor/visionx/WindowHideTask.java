package com.obnodor.visionx;

import javax.swing.JFrame;
import javax.swing.JWindow;

/**
 * Shows the new overlay window and disposes the old one.
 */
class WindowHideTask implements Runnable
{
	/** the window */
	final JWindow window;
	/** the listener of that window */
	final RecorderWindowListener listener;

	/**
	 * Creates the task.
	 * 
	 * @param pListener the listener of the window to hide
	 * @param pWindow the window to hide
	 */
	WindowHideTask(RecorderWindowListener pListener, JWindow pWindow)
	{
		listener = pListener;
		window = pWindow;
	}

	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// The short pause lets the new overlay be prepared before it is shown; an interrupt
			// simply continues.
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		
		//show the new overlay only if the frame is not minimized
		if (listener.recorder.frame.getState() != JFrame.ICONIFIED)
		{
			listener.recorder.overlayWindow.setVisible(true);
		}
		
		window.dispose();
	}
}
