package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowOpenedListener</code> is informed when a window was opened (shown the first time).
 */
public interface IWindowOpenedListener
{
	/**
	 * Called when a window was opened (shown the first time).
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowOpened(UIWindowEvent pWindowEvent) throws Throwable;
}
