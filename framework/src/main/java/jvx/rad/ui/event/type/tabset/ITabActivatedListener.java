package jvx.rad.ui.event.type.tabset;

import jvx.rad.ui.event.UITabsetEvent;

/**
 * The <code>ITabActivatedListener</code> is informed when a tab was activated (selected).
 */
public interface ITabActivatedListener
{
	/**
	 * Called when a tab was activated (selected).
	 * 
	 * @param pTabsetEvent the tabset event
	 * @throws Throwable if it fails
	 */
	public void tabActivated(UITabsetEvent pTabsetEvent) throws Throwable;
}
