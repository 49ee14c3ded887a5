package com.obnodor.visionx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the close button and updates the recorder visibility delayed.
 */
class HideAndCaptureListener implements ActionListener
{
	/**
	 * The recorder monitored.
	 */
	final Recorder recorder; 
	
	/**
	 * Creates the task.
	 * 
	 * @param pRecorder the recorder to observe.
	 */
	HideAndCaptureListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent e)
	{
		//Hide the close button.
		recorder.closeButton.setVisible(false);
		
		//Prevents the window listener from replacing the overlay window.
		recorder.suspended = true;
		
		//Update the visibility delayed.
		new Thread(new DelayedCaptureTask(this)).start();
	}
}
