package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowActivatedListener</code> is informed when a window became the active window.
 */
public interface IWindowActivatedListener
{
	/**
	 * Called when a window became the active window.
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowActivated(UIWindowEvent pWindowEvent) throws Throwable;
}
