package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowClosedListener</code> is informed when a window was closed (disposed).
 */
public interface IWindowClosedListener
{
	/**
	 * Called when a window was closed (disposed).
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowClosed(UIWindowEvent pWindowEvent) throws Throwable;
}
