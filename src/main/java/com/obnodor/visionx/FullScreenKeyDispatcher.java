/*
 * Key dispatcher that toggles the launcher application's full-screen mode on each F12 press and
 * consumes that event; every other key event is left to normal dispatch.
 */
package com.obnodor.visionx;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

class FullScreenKeyDispatcher implements KeyEventDispatcher
{
	final DesktopLauncher launcher;

	FullScreenKeyDispatcher(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.VK_F12 && event.getID() == KeyEvent.KEY_PRESSED)
		{
			launcher.application.setFullScreen(!launcher.application.isFullScreen());
			return true;
		}

		return false;
	}
}
