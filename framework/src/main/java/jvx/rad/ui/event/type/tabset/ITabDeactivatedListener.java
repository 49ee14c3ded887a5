package jvx.rad.ui.event.type.tabset;

import jvx.rad.ui.event.UITabsetEvent;

/**
 * The <code>ITabDeactivatedListener</code> is informed when a tab was deactivated (another tab was selected).
 */
public interface ITabDeactivatedListener
{
	/**
	 * Called when a tab was deactivated (another tab was selected).
	 * 
	 * @param pTabsetEvent the tabset event
	 * @throws Throwable if it fails
	 */
	public void tabDeactivated(UITabsetEvent pTabsetEvent) throws Throwable;
}
