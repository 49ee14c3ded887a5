package jvx.rad.ui.event.type.mouse;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>IMouseReleasedListener</code> is informed when a mouse button was released on a component.
 */
public interface IMouseReleasedListener
{
	/**
	 * Called when a mouse button was released on a component.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if it fails
	 */
	public void mouseReleased(UIMouseEvent pMouseEvent) throws Throwable;
}
