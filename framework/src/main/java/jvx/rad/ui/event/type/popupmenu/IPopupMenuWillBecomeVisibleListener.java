package jvx.rad.ui.event.type.popupmenu;

import jvx.rad.ui.event.UIEvent;

/**
 * The <code>IPopupMenuWillBecomeVisibleListener</code> is informed before a popup menu is shown.
 */
public interface IPopupMenuWillBecomeVisibleListener
{
	/**
	 * Called before a popup menu is shown.
	 * 
	 * @param pEvent the event
	 * @throws Throwable if it fails
	 */
	public void popupMenuWillBecomeVisible(UIEvent pEvent) throws Throwable;
}
