package jvx.rad.ui.event.type.tabset;

import jvx.rad.ui.event.UITabsetEvent;

/**
 * The <code>ITabClosedListener</code> is informed when a tab was closed.
 */
public interface ITabClosedListener
{
	/**
	 * Called when a tab was closed.
	 * 
	 * @param pTabsetEvent the tabset event
	 * @throws Throwable if it fails
	 */
	public void tabClosed(UITabsetEvent pTabsetEvent) throws Throwable;
}
