package jvx.rad.ui.event.type.mouse;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>IMousePressedListener</code> is informed when a mouse button was pressed on a component.
 */
public interface IMousePressedListener
{
	/**
	 * Called when a mouse button was pressed on a component.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if it fails
	 */
	public void mousePressed(UIMouseEvent pMouseEvent) throws Throwable;
}
