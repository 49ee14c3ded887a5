package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowClosingListener</code> is informed when the user asks to close a window.
 */
public interface IWindowClosingListener
{
	/**
	 * Called when the user asks to close a window.
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowClosing(UIWindowEvent pWindowEvent) throws Throwable;
}
