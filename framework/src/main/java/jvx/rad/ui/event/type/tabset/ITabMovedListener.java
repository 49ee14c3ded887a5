package jvx.rad.ui.event.type.tabset;

import jvx.rad.ui.event.UITabsetEvent;

/**
 * The <code>ITabMovedListener</code> is informed when a tab was moved to another position.
 */
public interface ITabMovedListener
{
	/**
	 * Called when a tab was moved to another position.
	 * 
	 * @param pTabsetEvent the tabset event
	 * @throws Throwable if it fails
	 */
	public void tabMoved(UITabsetEvent pTabsetEvent) throws Throwable;
}
