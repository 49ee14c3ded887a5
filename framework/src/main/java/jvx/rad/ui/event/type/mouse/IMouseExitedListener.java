package jvx.rad.ui.event.type.mouse;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>IMouseExitedListener</code> is informed when the mouse left a component.
 */
public interface IMouseExitedListener
{
	/**
	 * Called when the mouse left a component.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if it fails
	 */
	public void mouseExited(UIMouseEvent pMouseEvent) throws Throwable;
}
