/*
 * Hides the launcher's splash screen when the watched component is shown and then raises the
 * application frame to the front; resize, move and hide events are ignored.
 */
package com.obnodor.visionx;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;


class FrameShowListener implements ComponentListener
{
	final DesktopLauncher launcher;

	FrameShowListener(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		// Toggling always-on-top forces the frame above other windows, as toFront alone may not
		// raise it.
		launcher.splashScreen.setVisible(false);
		launcher.application.getResource().setAlwaysOnTop(true);
		launcher.application.getResource().setAlwaysOnTop(false);
		launcher.application.getResource().toFront();
	}

	/**
	 * These three handlers stay empty because the listener interface requires every method, but
	 * only the show event needs handling.
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}
}
