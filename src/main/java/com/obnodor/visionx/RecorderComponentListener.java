package com.obnodor.visionx;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Listens to visibility changes of the recorder window.
 */
class RecorderComponentListener implements ComponentListener
{
	/** the recorder to listen to */
	final Recorder recorder;
	
	/**
	 * Creates a listener for the recorder.
	 * 
	 * @param pRecorder the recorder to listen to
	 */
	RecorderComponentListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}
	
	/** {@inheritDoc} */
	public void componentShown(ComponentEvent e)
	{
		// Showing and hiding the window switch the recorder visibility; resizing and moving only
		// refresh the recording bounds.
		recorder.applyVisibility(true);
	}

	/** {@inheritDoc} */
	public void componentResized(ComponentEvent e)
	{
		recorder.updateBounds();
	}

	/** {@inheritDoc} */
	public void componentMoved(ComponentEvent e)
	{
		recorder.updateBounds();
	}

	/** {@inheritDoc} */
	public void componentHidden(ComponentEvent e)
	{
		recorder.applyVisibility(false);
	}
}
