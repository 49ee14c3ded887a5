package jvx.rad.ui.event.type.window;

import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>IWindowDeiconifiedListener</code> is informed when a window was restored from the iconified state.
 */
public interface IWindowDeiconifiedListener
{
	/**
	 * Called when a window was restored from the iconified state.
	 * 
	 * @param pWindowEvent the window event
	 * @throws Throwable if it fails
	 */
	public void windowDeiconified(UIWindowEvent pWindowEvent) throws Throwable;
}
