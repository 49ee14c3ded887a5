package jvx.rad.ui.event.type.mouse;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>IMouseClickedListener</code> is informed when a mouse button was clicked (pressed and released) on a component.
 */
public interface IMouseClickedListener
{
	/**
	 * Called when a mouse button was clicked (pressed and released) on a component.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if it fails
	 */
	public void mouseClicked(UIMouseEvent pMouseEvent) throws Throwable;
}
