package jvx.rad.ui.event.type.focus;

import jvx.rad.ui.event.UIFocusEvent;

/**
 * The <code>IFocusLostListener</code> is informed when a component lost the focus.
 */
public interface IFocusLostListener
{
	/**
	 * Called when a component lost the focus.
	 * 
	 * @param pFocusEvent the focus event
	 * @throws Throwable if it fails
	 */
	public void focusLost(UIFocusEvent pFocusEvent) throws Throwable;
}
