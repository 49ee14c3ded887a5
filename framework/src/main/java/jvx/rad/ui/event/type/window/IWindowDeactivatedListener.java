package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowDeactivatedListener</code> is informed when a window is no longer the active window.
 */
public interface IWindowDeactivatedListener
{
	/**
	 * Called when a window is no longer the active window.
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowDeactivated(UIWindowEvent pWindowEvent) throws Throwable;
}
