/*
 * Intercepts AWT key events and maps shortcuts to the embedded application. Pressing Control while
 * Shift is held starts the desktop helper, and releasing Control stops it. Ctrl+Shift+A,
 * Ctrl+Shift+L and Ctrl+Shift+M run three application commands. Returning true consumes the event.
 * A failing command goes to the application's error handler, and the event then falls through to
 * false.
 */
package com.obnodor.visionx;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

class EmbeddedKeyDispatcher implements KeyEventDispatcher
{
	final EmbeddedApplication application;

	EmbeddedKeyDispatcher(EmbeddedApplication application)
	{
		this.application = application;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_CONTROL && event.isShiftDown())
		{
			application.startDesktopHelper();

			return true;
		}
		else if (event.getID() == KeyEvent.KEY_RELEASED && event.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			// A release is consumed only when stopDesktopHelper reports true, so ordinary Control
			// releases still reach other components.
			if (application.stopDesktopHelper())
			{
				return true;
			}
		}
		else if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_A && event.isControlDown() && event.isShiftDown())
		{
			try
			{
				application.doApplyExternalChanges();

				return true;
			}
			catch (Throwable e)
			{
				application.error(e);
			}
		}
		else if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_L && event.isControlDown() && event.isShiftDown())
		{
			try
			{
				application.doLivePreviewHtml5();

				return true;
			}
			catch (Throwable e)
			{
				application.error(e);
			}

		}
		else if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_M && event.isControlDown() && event.isShiftDown())
		{
			try
			{
				application.doModules();

				return true;
			}
			catch (Throwable e)
			{
				application.error(e);
			}

		}

		return false;
	}
}
