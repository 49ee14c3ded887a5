package jvx.rad.ui.event.type.mouse;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>IMouseEnteredListener</code> is informed when the mouse entered a component.
 */
public interface IMouseEnteredListener
{
	/**
	 * Called when the mouse entered a component.
	 * 
	 * @param pMouseEvent the mouse event
	 * @throws Throwable if it fails
	 */
	public void mouseEntered(UIMouseEvent pMouseEvent) throws Throwable;
}
