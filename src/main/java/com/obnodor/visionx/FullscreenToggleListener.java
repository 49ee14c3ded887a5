package com.obnodor.visionx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import jvx.rad.application.genui.UILauncher;

/**
 * Listener that updates the title of the window or fullscreen toggle button.
 */
class FullscreenToggleListener implements ActionListener
{
	/** the recorder to listen to */
	final Recorder recorder;

	/**
	 * Creates and binds a action listener to the recorder that manages the fullscreen toggle.
	 * 
	 * @param pRecorder the recorder with button
	 */
	FullscreenToggleListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent e)
	{						
		JToggleButton src = (JToggleButton)e.getSource();
		
		// Selected means fullscreen mode is active, so the button offers switching back to
		// "Window".
		if (src.isSelected())
		{
			src.setText(((UILauncher)recorder.application.getLauncher()).translate("Window"));
			// The untranslated key is stored so a language change can translate the label again.
			src.putClientProperty("#text", "Window");
		}
		else
		{
			src.setText(((UILauncher)recorder.application.getLauncher()).translate("Fullscreen"));
			src.putClientProperty("#text", "Fullscreen");
		}
	}
}
