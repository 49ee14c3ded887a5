package com.obnodor.visionx;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JWindow;

/**
 * Listens to window state changes of the recorder frame.
 */
class RecorderWindowListener implements WindowListener
{
	/** the recorder to listen to */
	final Recorder recorder;

	/** 
	 * Creates a new listener for window events of the recorder 
	 * 
	 * @param pRecorder the recorder to listen to
	 */
	RecorderWindowListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void windowOpened(WindowEvent e)
	{
	}

	/** {@inheritDoc} */
	public void windowIconified(WindowEvent e)
	{
		recorder.applyVisibility(false);
	}

	/** {@inheritDoc} */
	public void windowDeiconified(WindowEvent e)
	{
		recorder.applyVisibility(true);
	}

	/** {@inheritDoc} */
	public void windowDeactivated(WindowEvent e)
	{
		//replaces the overlay window with a new one that takes over the content
		if (recorder.visible && !recorder.suspended)
		{
			// The old overlay is kept so its content pane can be moved to a fresh window owned by
			// the frame.
			final JWindow dlgPreview = recorder.overlayWindow;
			final Container conDelegate = dlgPreview.getContentPane();
			
			recorder.overlayWindow = new JWindow(recorder.frame);
			// Semi-transparent dark background; alpha 120 of 255 leaves the content beneath
			// visible.
			recorder.overlayWindow.setBackground(new Color(20, 20, 20, 120));
			recorder.overlayWindow.setFocusable(false);
			
			if (VisionXUtil.isFlatLaF())
			{
				// Under FlatLaF the root pane paints itself opaque, which would hide the
				// translucent background.
				recorder.overlayWindow.getRootPane().setOpaque(false);
				recorder.overlayWindow.getRootPane().setBackground(new Color(20, 20, 20, 120));
			}
			
			recorder.overlayWindow.setContentPane(conDelegate);
			recorder.overlayWindow.setBounds(dlgPreview.getBounds());
			
			//shows the new window and disposes the old one delayed
			new Thread(new WindowHideTask(this, dlgPreview)).start();
		}
	}

	/** {@inheritDoc} */
	public void windowClosing(WindowEvent e)
	{
	}

	/** {@inheritDoc} */
	public void windowClosed(WindowEvent e)
	{
	}

	/** {@inheritDoc} */
	public void windowActivated(WindowEvent e)
	{
		recorder.applyVisibility(true);
	}
}
