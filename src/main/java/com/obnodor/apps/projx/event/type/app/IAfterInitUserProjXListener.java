package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The interface <code>IAfterInitUserProjXListener</code> defines an event
 * when the user was initialized.
 */
public interface IAfterInitUserProjXListener
{
	/**
	 * Called after the user was initialized
	 * 
	 * @param pApplication the ProjX itself
	 * @throws Throwable if anything happend
	 */
	public void afterInitUser(ProjX pApplication) throws Throwable;
}
