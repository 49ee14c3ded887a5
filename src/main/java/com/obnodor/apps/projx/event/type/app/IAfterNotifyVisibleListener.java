package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterNotifyVisibleListener</code> defines an event when a notify 
 * window object was shown or disposed.
 */
public interface IAfterNotifyVisibleListener 
{

	/**
	 * Called after a notify window was showed or disposed.
	 * 
	 * @param pApplication the ProjX itself
	 * @throws Throwable if anything happend
	 */
	public void afterNotifyVisible(ProjX pApplication) throws Throwable;

}
