package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowIconifiedListener</code> is informed when a window was iconified.
 */
public interface IWindowIconifiedListener
{
	/**
	 * Called when a window was iconified.
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowIconified(UIWindowEvent pWindowEvent) throws Throwable;
}
