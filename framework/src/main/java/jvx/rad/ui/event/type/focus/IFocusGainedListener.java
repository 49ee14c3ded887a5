package jvx.rad.ui.event.type.focus;

import jvx.rad.ui.event.UIFocusEvent;

/**
 * The <code>IFocusGainedListener</code> is informed when a component gained the focus.
 */
public interface IFocusGainedListener
{
	/**
	 * Called when a component gained the focus.
	 * 
	 * @param pFocusEvent the focus event
	 * @throws Throwable if it fails
	 */
	public void focusGained(UIFocusEvent pFocusEvent) throws Throwable;
}
